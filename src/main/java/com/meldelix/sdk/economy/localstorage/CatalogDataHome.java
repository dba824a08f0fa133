/*
 * Keeps a local SQLite copy of an economy catalog in one database with four tables: categories,
 * campaigns, items and experiments. It also reconciles that copy with a newly received catalog. A
 * nested SQLiteOpenHelper owns the schema: a fresh database gets the base tables plus every later
 * column addition, while an older one gets only the steps its stored version lacks. setCatalog
 * compares an incoming catalog with an existing one inside a single transaction and drives private
 * insert, update and delete helpers, each keyed by its own column. getCatalog reads every row back
 * through ModelConversionHelper. All data access goes through the inherited mDatabase, so it has
 * to be open before any public method here is called.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Experiment;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares no connection fields of its own; the helper is stored in the inherited mDatabaseHelper,
 * and every query uses the inherited mDatabase.
 */
class CatalogDataHome extends DataHome implements LocalStorageConstants
{
    private final static String LOG_TAG = CatalogDataHome.class.getSimpleName();

    /**
     * Schema owner for catalog.db; holds no state beyond what SQLiteOpenHelper keeps.
     */
    private static class CatalogDbHelper extends SQLiteOpenHelper
    {
        public CatalogDbHelper(Context context)
        {
            // Raising the version passed here makes SQLiteOpenHelper call onUpgrade with the
            // stored version, so every new schema step needs a version bump and a matching block
            // in onUpgrade.
            super(context, "catalog.db", null, 23);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Only the base columns are created here; the columns added later over time are
            // appended by alterTablesOnCreation.
            createTable(db, "catalog_categories", getCreateCategoriesTableStatement());
            createTable(db, "catalog_campaigns", getCreateCampaignsTableStatement());
            createTable(db, "catalog_items", getCreateItemsTableStatement());
            createTable(db, "catalog_experiments", getCreateExperimentsTableStatement());

            // Must run after the four CREATE statements, because each ALTER TABLE needs its table
            // to exist; a fresh database then ends with the same columns as one upgraded step by
            // step.
            alterTablesOnCreation(db);
        }

        /**
         * Replays every column addition in the same order onUpgrade applies them, so a new column
         * must be added both here and in onUpgrade, or fresh installs and upgraded installs will
         * differ. Running it against tables that already have these columns fails on the first
         * duplicate column, except for the last step, which swallows its error.
         */
        public void alterTablesOnCreation(SQLiteDatabase db)
        {
            execAlterItemsTableStatement14(db);
            execAlterItemsTableStatement16(db);
            execAlterItemsTableStatement18(db);
            execAlterItemsTableStatement19(db);
            execAlterItemsTableStatement22(db);
            execAlterExperimentsTableStatement26(db);
            execAlterItemsTableStatement29(db);
            execAlterItemsTableStatement33(db);
        }

        /**
         * Each block tests oldVersion independently, so an old database runs every later block in
         * order. For example, oldVersion 12 runs the blocks for 13, 17, 18 and 22, while
         * oldVersion 22 runs none.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // database upgrades
            if (oldVersion < 4)
            {
                // delete and recreate the categories, campaigns and items tables
                dropTable(db, "catalog_categories");
                // Existing rows in these tables are lost here; nothing is copied across before the
                // drop.
                dropTable(db, "catalog_campaigns");
                dropTable(db, "catalog_items");

                createTable(db, "catalog_categories", getCreateCategoriesTableStatement());
                createTable(db, "catalog_campaigns", getCreateCampaignsTableStatement());
                // catalog_experiments is not created in this block; any oldVersion below 4 also
                // satisfies the oldVersion < 13 test, so that later block creates it.
                createTable(db, "catalog_items", getCreateItemsTableStatement());
            }

            if (oldVersion < 5)
            {
                // added a stereotype field
                execAlterItemsTableStatement14(db);
            }

            if (oldVersion < 6)
            {
                // added a variant_code field and an original_sku field
                execAlterItemsTableStatement16(db);
            }

            if (oldVersion < 9)
            {
                // added variant_name and variant_description fields
                execAlterItemsTableStatement18(db);
            }

            if (oldVersion < 12)
            {
                // added price_from_payment_source and original fields
                execAlterItemsTableStatement19(db);
            }

            // The experiments table is created here before the oldVersion < 17 block alters it, so
            // the two blocks must stay in this order.
            if (oldVersion < 13)
            {
                // add a table for experiment and experiment variants
                createTable(db, "catalog_experiments", getCreateExperimentsTableStatement());

                // add an original_adjustments field to the items table
                execAlterItemsTableStatement22(db);
            }

            if (oldVersion < 17)
            {
                // added x_data and active_variant to experiments
                execAlterExperimentsTableStatement26(db);
            }

            if (oldVersion < 18)
            {
                // added deleted field to items
                execAlterItemsTableStatement29(db);
            }

            // Unlike the other steps, this one tolerates failure, because its helper catches the
            // SQLiteException.
            if (oldVersion < 22)
            {
                // added original_price_from_payment_source field to items
                execAlterItemsTableStatement33(db);
            }

        }
    }


    /**
     * Only builds the helper; no database is opened here, so mDatabase still has to be set up
     * before the data methods are used.
     */
    public CatalogDataHome(Context context)
    {
        mDatabaseHelper = new CatalogDbHelper(context);
    }

    /**
     * All four tables are emptied in one transaction. The return inside try still runs finally,
     * where endTransaction commits because the transaction was marked successful. If any delete
     * throws, nothing is committed and false is returned. mDatabase is used without a null check,
     * so it must already be open.
     */
    public Boolean clearCatalog()
    {
        mDatabase.beginTransaction();

        try
        {

            mDatabase.delete("catalog_categories", null, null);
            mDatabase.delete("catalog_campaigns", null, null);
            mDatabase.delete("catalog_items", null, null);
            mDatabase.delete("catalog_experiments", null, null);

            mDatabase.setTransactionSuccessful();

            return true;

        }
        catch(Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return false;
    }

    /**
     * Stores a price taken from the payment source on every catalog_items row with this sku,
     * whether original or override. It returns false if no database is open or the write throws.
     * It still returns true when no row matched, because the count from update is not checked.
     */
    public boolean updateLocalizedPriceFromPaymentSource(String itemSku, Price localizedPrice)
    {
        if (mDatabase == null)
        {
            return false;
        }

        mDatabase.beginTransaction();

        try
        {
            ContentValues values = new ContentValues();
            // The price is stored as JSON text produced by ModelConversionHelper, in the
            // localized_real_price column.
            values.put("localized_real_price", ModelConversionHelper.jsonFromPrice(localizedPrice));
            // When setCatalog later updates an item, it passes the negation of the existing item's
            // isPriceFromPaymentSource as updateItem's updateLocalizedPrice argument, so this flag
            // is what gets carried into that call.
            values.put("price_from_payment_source", true);

            String whereClause = "sku = ?";
            String[] whereArgs = new String[]{itemSku};

            mDatabase.update("catalog_items", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();

            return true;

        }
        catch(Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return false;
    }

    /**
     * Same shape as updateLocalizedPriceFromPaymentSource, but it writes default_real_price and
     * sets original_price_from_payment_source. It also reports true even when no row has this sku.
     */
    public boolean updateOriginalPriceFromPaymentSource(String itemSku, Price localizedRealPrice)
    {
        if (mDatabase == null)
        {
            return false;
        }

        mDatabase.beginTransaction();

        try
        {
            ContentValues values = new ContentValues();
            // The parameter is named localizedRealPrice, but its JSON goes into
            // default_real_price.
            values.put("default_real_price", ModelConversionHelper.jsonFromPrice(localizedRealPrice));
            values.put("original_price_from_payment_source", true);

            String whereClause = "sku = ?";
            String[] whereArgs = new String[]{itemSku};

            mDatabase.update("catalog_items", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();

            return true;

        }
        catch(Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return false;
    }

    /*
    Set the existing catalog.
    This is a tricky function. To set down the incoming catalog, first compare it to the passed in existingCatalog.
    Then for each record in our incoming catalog we want to do the following with the DB.
        1. If it doesn't exist in the DB, insert it.
        2. If it does exist then compare it to what we have locally and if they are different update it.
        3. If it does exist in our DB but not in the incoming catalog, delete it.
    */
    public boolean setCatalog(Catalog existingCatalog, Catalog incomingCatalog, boolean allCurrentlyDeleted)
    {
        // Every helper called below uses the same mDatabase, so all inserts, updates and deletes
        // share this one transaction. Any exception skips setTransactionSuccessful, and
        // endTransaction then rolls the whole sync back.
        mDatabase.beginTransaction();

        try
        {
            // In this branch, only rows whose keys appear in the incoming catalog are deleted. The
            // local maps below stay empty, so every incoming record later takes the insert path,
            // and existingCatalog is never read. Rows whose keys are absent from the incoming
            // catalog are left untouched here.
            if(allCurrentlyDeleted)
            {
                //delete them all
                for(Item item : incomingCatalog.getAllItems())
                {
                    // Deletes only the row matching the incoming item's code, variant code and
                    // original flag; for example, an incoming override leaves the original row
                    // with the same codes in place.
                    deleteItem(item.getCode(), item.getVariantCode(), item.isOriginal());
                }

                for(Campaign campaign : incomingCatalog.getCampaigns())
                {
                    deleteCampaign(campaign.getCode());
                }

                for(Category category : incomingCatalog.getCategories())
                {
                    deleteCategory(category.getCode());
                }

                for(Experiment experiment : incomingCatalog.getExperiments())
                {
                    deleteExperiment(experiment.getName());
                }
            }


            // These maps are the working set for the comparison: campaigns and categories are
            // keyed by code, items by getUniqueIdentifier and experiments by name. If the existing
            // catalog holds two entries with the same key, put keeps only the later one.
            Map<String, Campaign> localCampaignsCopy = new HashMap<String, Campaign>();
            Map<String, Category> localCategoriesCopy = new HashMap<String, Category>();
            Map<String, Item> localItemsCopy = new HashMap<String, Item>();
            Map<String, Experiment> localExperimentsCopy = new HashMap<String, Experiment>();

            //Only load in our local copy if we have an existing catalog and DIDN'T just delete it
            //if we deleted it already then these stay empty
            if(!allCurrentlyDeleted)
            {
                //load in our local copies
                for (Campaign campaign : existingCatalog.getCampaigns())
                {
                    localCampaignsCopy.put(campaign.getCode(), campaign);
                }

                for (Category category : existingCatalog.getCategories())
                {
                    localCategoriesCopy.put(category.getCode(), category);
                }

                for (Item item : existingCatalog.getAllItems())
                {
                    localItemsCopy.put(item.getUniqueIdentifier(), item);
                }

                for (Experiment experiment : existingCatalog.getExperiments())
                {
                    localExperimentsCopy.put(experiment.getName(), experiment);
                }
            }


            //Run through any incoming associated objects
            //for each in incomingAssociatedObject
                //if(localAssociatedObject.contains(incomingAssociatedObject))
                    //Check if they are exact match
                    //if not
                        //update
                    //remove locally
                //else
                    //insert

            for(Campaign incomingCampaign : incomingCatalog.getCampaigns())
            {
                // A matched entry is removed from the map after it is handled, so whatever remains
                // once the loop ends exists only locally and is deleted next.
                if(localCampaignsCopy.containsKey(incomingCampaign.getCode()))
                {
                    Campaign localCampaign = localCampaignsCopy.get(incomingCampaign.getCode());

                    // Rows that are an exact match are left as they are, so an unchanged catalog
                    // produces no writes for them.
                    if(!incomingCampaign.isExactMatch(localCampaign))
                    {
                        // they aren't exactly the same, so update it
                        updateCampaign(incomingCampaign);
                    }

                    //remove it from our temp list
                    localCampaignsCopy.remove(incomingCampaign.getCode());
                }
                else
                {
                    insertCampaign(incomingCampaign);
                }
            }

            //Delete any associated objects we have locally that aren't on the incoming list anymore
            for(String localCampaignCode : localCampaignsCopy.keySet())
            {
                // Iterating the key set while deleting is fine here, because deleteCampaign
                // touches only the database, not the map.
                deleteCampaign(localCampaignCode);
            }

            for(Experiment incomingExperiment : incomingCatalog.getExperiments())
            {
                // Experiments are matched on name, and updateExperiment and deleteExperiment also
                // use the name column, so a renamed experiment is handled as one delete plus one
                // insert.
                if(localExperimentsCopy.containsKey(incomingExperiment.getName()))
                {
                    Experiment localCExperiment = localExperimentsCopy.get(incomingExperiment.getName());

                    if(!incomingExperiment.isExactMatch(localCExperiment))
                    {
                        // they aren't exactly the same, so update it
                        updateExperiment(incomingExperiment);
                    }

                    //remove it from our temp list
                    localExperimentsCopy.remove(incomingExperiment.getName());
                }
                else
                {
                    insertExperiment(incomingExperiment);
                }
            }

            //Delete any associated objects we have locally that aren't on the incoming list anymore
            for(String localExperimentName : localExperimentsCopy.keySet())
            {
                deleteExperiment(localExperimentName);
            }


            for(Category incomingCategory : incomingCatalog.getCategories())
            {
                // Categories go through the same insert, update, remove and delete cycle as
                // campaigns, keyed by code against the identifier column.
                if(localCategoriesCopy.containsKey(incomingCategory.getCode()))
                {
                    Category localCategory = localCategoriesCopy.get(incomingCategory.getCode());

                    if(!incomingCategory.isExactMatch(localCategory))
                    {
                        updateCategory(incomingCategory);
                    }

                    //remove it from our temp list
                    localCategoriesCopy.remove(incomingCategory.getCode());
                }
                else
                {
                    insertCategory(incomingCategory);
                }
            }

            // Any category still in the map was not in the incoming catalog and is removed from
            // the table.
            for(String localCatgoryCode : localCategoriesCopy.keySet())
            {
                deleteCategory(localCatgoryCode);
            }


            //Do items last

            for(Item incomingItem : incomingCatalog.getAllItems())
            {
                EconomyLog.d(LOG_TAG, "INCOMING ITEM  " + incomingItem.getCode() + " - " + incomingItem.getVariantCode());

                // Items are matched on getUniqueIdentifier, but they are written and deleted by
                // code, variant_code and original. Two items with equal identifiers but different
                // flags therefore still map to different rows.
                if(localItemsCopy.containsKey(incomingItem.getUniqueIdentifier()))
                {
                    Item localItem = localItemsCopy.get(incomingItem.getUniqueIdentifier());

                    // There are four outcomes. A changed item that is not deleted is updated. A
                    // deleted override is always updated, even when it is an exact match, because
                    // the first test fails on isDeleted and the second passes. A deleted original
                    // is removed. Anything else is left alone.
                    if (!incomingItem.isExactMatch(localItem) && !incomingItem.isDeleted())
                    {
                        // The two flags are negated so that an item whose local copy already holds
                        // a payment-source price is updated with false for that price; for
                        // example, isPriceFromPaymentSource true gives updateLocalizedPrice false.
                        updateItem(incomingItem, incomingItem.getCategoryCode(), !localItem.isPriceFromPaymentSource(), !localItem.isOriginalPriceFromPaymentSource());
                        EconomyLog.d(LOG_TAG, "UPDATE ITEM  " + incomingItem.getCode() + " - " + incomingItem.getVariantCode());
                    }
                    else if(incomingItem.isDeleted() && !incomingItem.isOriginal())
                    {
                        updateItem(incomingItem, incomingItem.getCategoryCode(), !localItem.isPriceFromPaymentSource(), !localItem.isOriginalPriceFromPaymentSource());
                        EconomyLog.d(LOG_TAG, "UPDATE ITEM (DELETED OVERRIDE) " + incomingItem.getCode() + " - " + incomingItem.getVariantCode());
                    }
                    else if(incomingItem.isDeleted())
                    {
                        //just delete it
                        deleteItem(incomingItem.getCode(), incomingItem.getVariantCode(), incomingItem.isOriginal());
                        EconomyLog.d(LOG_TAG, "REMOVE ITEM " + incomingItem.getCode() + " - " + incomingItem.getVariantCode());
                    }
                    else
                    {
                        EconomyLog.d(LOG_TAG, "NO CHANGE ITEM " + incomingItem.getCode() + " - " + incomingItem.getVariantCode());
                    }

                    // Removing the entry keeps this item out of the leftover cleanup loop below,
                    // whatever branch was taken.
                    localItemsCopy.remove(incomingItem.getUniqueIdentifier());
                }
                else
                {
                    // For an item with no local row: a live item is inserted, and a deleted
                    // override is also inserted so that its deleted marker is stored. A deleted
                    // original with no local row is simply skipped.
                    if(!incomingItem.isDeleted())
                    {
                        EconomyLog.d(LOG_TAG, "INSERT ITEM  " + incomingItem.getCode() + " - " + incomingItem.getVariantCode());
                        // insertItem always passes true for both price arguments, because no local
                        // row exists whose payment-source price could need keeping.
                        insertItem(incomingItem, incomingItem.getCategoryCode());
                    }
                    else if(incomingItem.isDeleted() && !incomingItem.isOriginal())
                    {
                        EconomyLog.d(LOG_TAG, "INSERT ITEM (DELETED OVERRIDE) " + incomingItem.getCode() + " - " + incomingItem.getVariantCode());
                        insertItem(incomingItem, incomingItem.getCategoryCode());
                    }
                }
            }

            //remove leftover overrides that are not already deleted
            for(Item localItem : localItemsCopy.values())
            {
                // Only leftover overrides that are not already marked deleted are removed.
                // Leftover originals, and overrides already marked deleted, stay in the table
                // after this sync.
                if (!localItem.isOriginal())
                {
                    if(!localItem.isDeleted())
                    {
                        EconomyLog.d(LOG_TAG, "REMOVE OVERRIDE FOR "+localItem.getCode());
                        deleteItem(localItem.getCode(), localItem.getVariantCode(), localItem.isOriginal());
                    }
                }
            }


            // Reached only when every step above succeeded; endTransaction in finally then
            // commits.
            mDatabase.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not set catalog in local database", e);
            return false;
        }
        finally
        {
            mDatabase.endTransaction();
        }
        // Returned after finally has committed; the catch branch has already returned false on
        // failure.
        return true;
    }

    //Get the whole Catalog
    public Catalog getCatalog()
    {
        // Returns null when no database is open. Otherwise it reads all rows with no filter, so
        // override rows and rows marked deleted come back exactly as stored.
        List<Category> categories = new ArrayList<Category>();
        List<Campaign> campaigns = new ArrayList<Campaign>();
        List<Item> items = new ArrayList<Item>();
        List<Experiment> experiments = new ArrayList<Experiment>();

        if (mDatabase == null)
        {
            return null;
        }

        Cursor campaignsCursor = mDatabase.query("catalog_campaigns", null, null, null, null, null, null);
        Cursor categoriesCursor = mDatabase.query("catalog_categories", null, null, null, null, null, null);
        Cursor experimentsCursor = mDatabase.query("catalog_experiments", null, null, null, null, null, null);
        // All four cursors are opened before the try, and each is read to the end; the finally
        // block then closes all four of them.
        Cursor itemsCursor = mDatabase.query("catalog_items", null, null, null, null, null, null);

        try
        {
            while (campaignsCursor.moveToNext())
            {
                Campaign campaign = ModelConversionHelper.getCampaign(campaignsCursor);
                campaigns.add(campaign);
            }

            while (experimentsCursor.moveToNext())
            {
                Experiment experiment = ModelConversionHelper.getExperiment(experimentsCursor);
                experiments.add(experiment);
            }

            while (categoriesCursor.moveToNext())
            {
                Category category = ModelConversionHelper.getCategory(categoriesCursor);
                categories.add(category);
            }

            while(itemsCursor.moveToNext())
            {
                Item item = ModelConversionHelper.getItem(itemsCursor);
                items.add(item);
            }
        }
        finally
        {
            // close the cursors
            itemsCursor.close();
            categoriesCursor.close();
            campaignsCursor.close();
            experimentsCursor.close();
        }

        // The Catalog constructor takes categories, campaigns, items and experiments in that
        // order, which differs from the order the cursors were read.
        return new Catalog(categories, campaigns, items, experiments);
    }

    private void insertCategory(Category category)
    {
        ContentValues values = ModelConversionHelper.getContentValues(category);

        mDatabase.insert("catalog_categories", null, values);
    }

    private void insertCampaign(Campaign campaign)
    {
        ContentValues values = ModelConversionHelper.getContentValues(campaign);

        mDatabase.insert("catalog_campaigns", null, values);
    }

    /**
     * Both price arguments are true, so a newly inserted row receives the item's own price values.
     */
    private void insertItem(Item item, String categoryCode)
    {
        ContentValues values = ModelConversionHelper.getContentValues(item, categoryCode, true, true);

        mDatabase.insert("catalog_items", null, values);
    }

    private void insertExperiment(Experiment experiment)
    {
        ContentValues values = ModelConversionHelper.getContentValues(experiment);

        mDatabase.insert("catalog_experiments", null, values);
    }

    private void updateCategory(Category category)
    {
        ContentValues values = ModelConversionHelper.getContentValues(category);

        // The identifier column holds the category code, so an update touches every row with that
        // code; the table has no unique constraint on identifier.
        String whereClause = "identifier = ?";
        String[] whereArgs = new String[]{category.getCode()};

        mDatabase.update("catalog_categories", values, whereClause, whereArgs);
    }

    private void updateCampaign(Campaign campaign)
    {
        ContentValues values = ModelConversionHelper.getContentValues(campaign);

        String whereClause = "identifier = ?";
        String[] whereArgs = new String[]{campaign.getCode()};

        mDatabase.update("catalog_campaigns", values, whereClause, whereArgs);
    }

    /**
     * The two boolean arguments go straight to ModelConversionHelper.getContentValues, so which
     * price columns get written depends on that helper.
     */
    private void updateItem(Item item, String categoryCode, boolean updateLocalizedPrice, boolean updateOriginalLocalizedPrice)
    {
        ContentValues values = ModelConversionHelper.getContentValues(item, categoryCode, updateLocalizedPrice, updateOriginalLocalizedPrice);

        // Items are updated by code, variant_code and the original flag, so an original row and
        // its override row with the same pair are changed separately.
        String whereClause = "code = ? AND variant_code = ? AND original = ?";
        // The original flag is sent as "1" or "0"; the original column has INTEGER affinity, so
        // SQLite compares the text argument with the stored integer as a number. Rows whose
        // original column is NULL match neither value.
        String[] whereArgs = new String[]{ item.getCode(), item.getVariantCode(), item.isOriginal() ? "1" : "0"};

        mDatabase.update("catalog_items", values, whereClause, whereArgs);
    }

    private void updateExperiment(Experiment experiment)
    {
        ContentValues values = ModelConversionHelper.getContentValues(experiment);

        String whereClause = "name = ?";
        String[] whereArgs = new String[]{experiment.getName()};

        mDatabase.update("catalog_experiments", values, whereClause, whereArgs);
    }

    private void deleteCategory(String categoryCode)
    {
        // Deletes every row whose identifier equals the code; with no unique constraint, this can
        // remove several rows.
        String whereClause = "identifier = ?";
        String[] whereArgsObj = new String[] {categoryCode};

        mDatabase.delete("catalog_categories", whereClause, whereArgsObj);
    }

    private void deleteCampaign(String campaignCode)
    {
        String whereClause = "identifier = ?";
        String[] whereArgsObj = new String[] { campaignCode };

        mDatabase.delete("catalog_campaigns", whereClause, whereArgsObj);
    }

    /**
     * Uses the same three-column key as updateItem, so deleting an original leaves any override
     * with the same code and variant code in place, and the reverse.
     */
    private void deleteItem(String code, String variantCode, boolean original)
    {
        String whereClause = "code = ? AND variant_code = ? AND original = ?";
        String[] whereArgsObj = new String[] { code, variantCode, original ? "1" : "0" };

        mDatabase.delete("catalog_items", whereClause, whereArgsObj);
    }

    private void deleteExperiment(String name)
    {
        // Matches on name, the same key setCatalog uses for experiments.
        String whereClause = "name = ?";
        String[] whereArgsObj = new String[] {name};

        mDatabase.delete("catalog_experiments", whereClause, whereArgsObj);
    }

    /**
     * pk is the only key; no column is declared unique, so uniqueness of identifier depends on
     * setCatalog's comparison logic.
     */
    private static String getCreateCategoriesTableStatement()
    {
        StringBuilder s = new StringBuilder();
        s.append("CREATE TABLE ");
        s.append("catalog_categories");
        s.append("(");
            s.append("pk");  // add id columns
            s.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

            s.append("identifier");
            s.append(" TEXT, ");

            s.append("meta_data");
            s.append(" TEXT, ");

            s.append("name");
            s.append(" TEXT, ");

            s.append("description");
            s.append(" TEXT");

        s.append(")");

        return s.toString();
    }

    /**
     * Same layout as the categories table plus releasesAt and expiresAt, both stored as text.
     */
    private static String getCreateCampaignsTableStatement()
    {
        StringBuilder s = new StringBuilder();

        s.append("CREATE TABLE ");
        s.append("catalog_campaigns");
        s.append("(");
            s.append("pk");  // add id columns
            s.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

            s.append("identifier");
            s.append(" TEXT, ");

            s.append("meta_data");
            s.append(" TEXT, ");

            s.append("name");
            s.append(" TEXT, ");

            s.append("description");
            s.append(" TEXT, ");

            s.append("releasesAt");
            s.append(" TEXT, ");

            s.append("expiresAt");
            s.append(" TEXT");

        s.append(")");

        return s.toString();

    }

    /**
     * These are only the base columns; stereotype, variant and price-source columns, original,
     * original_adjustments, deleted and original_price_from_payment_source are all added later by
     * the ALTER helpers.
     */
    private static String getCreateItemsTableStatement()
    {
        StringBuilder s = new StringBuilder();
        s.append("CREATE TABLE ");
        s.append("catalog_items");
        s.append("(");
            s.append("pk");  // add id columns
            s.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

            s.append("sku");
            s.append(" TEXT, ");

            s.append("real_price");
            s.append(" TEXT, ");

            s.append("default_real_price");
            s.append(" TEXT, ");

            s.append("localized_real_price");
            s.append(" TEXT, ");

            s.append("default_localized_real_price");
            s.append(" TEXT, ");

            s.append("code");
            s.append(" TEXT, ");

            s.append("name");
            s.append(" TEXT, ");

            s.append("description");
            s.append(" TEXT, ");

            s.append("real_purchase_required");
            s.append(" INTEGER, ");

            s.append("real_purchase_available");
            s.append(" INTEGER, ");

            s.append("virtual_purchase_required");
            s.append(" INTEGER, ");

            s.append("virtual_purchase_available");
            s.append(" INTEGER, ");

            s.append("category_code");
            s.append(" TEXT, ");

            s.append("campaign_code");
            s.append(" TEXT, ");

            s.append("tags");
            s.append(" TEXT, ");

            s.append("user_meta_data");
            s.append(" TEXT, ");

            s.append("adjustments");
            s.append(" TEXT, ");

            s.append("virtual_prices");
            s.append(" TEXT, ");

            s.append("default_virtual_prices");
            s.append(" TEXT, ");

            s.append("free");
            s.append(" INTEGER, ");

            s.append("priority");
            s.append(" INTEGER, ");

            s.append("updatedAt");
            s.append(" TEXT");

        s.append(")");

        return s.toString();

    }

    /**
     * x_data and active_variant are not in this base table; execAlterExperimentsTableStatement26
     * adds them.
     */
    private static String getCreateExperimentsTableStatement()
    {
        StringBuilder s = new StringBuilder();
        s.append("CREATE TABLE ");
        s.append("catalog_experiments");
        s.append("(");
            s.append("pk");  // add id columns
            s.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

            s.append("name");
            s.append(" TEXT, ");

            s.append("variants_count");
            s.append(" INTEGER, ");

            s.append("active_variant_number");
            s.append(" INTEGER, ");

            s.append("variants");
            s.append(" TEXT");

        s.append(")");

        return s.toString();

    }

    /**
     * SQLite rejects ADD COLUMN for a name that already exists, so this throws if run twice, which
     * aborts onCreate or onUpgrade.
     */
    private static void execAlterItemsTableStatement14(SQLiteDatabase db)
    {
        StringBuilder s1 = new StringBuilder();
        s1.append("ALTER TABLE ");
        s1.append("catalog_items");
        s1.append(" ADD COLUMN ");
        s1.append("stereotype");
        s1.append(" TEXT");

        db.execSQL(s1.toString());
    }

    /**
     * Adds the two columns as separate statements, because SQLite's ALTER TABLE adds only one
     * column at a time.
     */
    private static void execAlterItemsTableStatement16(SQLiteDatabase db)
    {
        StringBuilder s1 = new StringBuilder();
        s1.append("ALTER TABLE ");
        s1.append("catalog_items");
        s1.append(" ADD COLUMN ");
        s1.append("variant_code");
        s1.append(" TEXT");

        db.execSQL(s1.toString());

        StringBuilder s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_items");
        s2.append(" ADD COLUMN ");
        s2.append("original_sku");
        s2.append(" TEXT");

        db.execSQL(s2.toString());
    }

    /**
     * Adds variant_name and variant_description, both text; rows that already exist get NULL in
     * both.
     */
    private static void execAlterItemsTableStatement18(SQLiteDatabase db)
    {
        StringBuilder s1 = new StringBuilder();
        s1.append("ALTER TABLE ");
        s1.append("catalog_items");
        s1.append(" ADD COLUMN ");
        s1.append("variant_name");
        s1.append(" TEXT");

        db.execSQL(s1.toString());

        StringBuilder s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_items");
        s2.append(" ADD COLUMN ");
        s2.append("variant_description");
        s2.append(" TEXT");

        db.execSQL(s2.toString());
    }

    /**
     * Rows that already exist get NULL in both new columns, so they are not matched by the
     * original = ? filters in updateItem and deleteItem.
     */
    private static void execAlterItemsTableStatement19(SQLiteDatabase db)
    {
        StringBuilder s1 = new StringBuilder();
        s1.append("ALTER TABLE ");
        s1.append("catalog_items");
        s1.append(" ADD COLUMN ");
        s1.append("price_from_payment_source");
        s1.append(" INTEGER");

        db.execSQL(s1.toString());

        StringBuilder s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_items");
        s2.append(" ADD COLUMN ");
        s2.append("original");
        s2.append(" INTEGER");

        db.execSQL(s2.toString());
    }

    /**
     * Adds original_adjustments as text; it runs in the oldVersion < 13 block after
     * catalog_experiments is created.
     */
    private static void execAlterItemsTableStatement22(SQLiteDatabase db)
    {
        StringBuilder s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_items");
        s2.append(" ADD COLUMN ");
        s2.append("original_adjustments");
        s2.append(" TEXT");

        db.execSQL(s2.toString());
    }

    /**
     * Targets catalog_experiments, so it must run after that table exists; both new columns are
     * text.
     */
    private static void execAlterExperimentsTableStatement26(SQLiteDatabase db)
    {
        StringBuilder s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_experiments");
        s2.append(" ADD COLUMN ");
        s2.append("x_data");
        s2.append(" TEXT");

        db.execSQL(s2.toString());

        s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_experiments");
        s2.append(" ADD COLUMN ");
        s2.append("active_variant");
        s2.append(" TEXT");

        db.execSQL(s2.toString());

    }

    /**
     * Adds the deleted flag that setCatalog's item logic relies on; rows that already exist get
     * NULL.
     */
    private static void execAlterItemsTableStatement29(SQLiteDatabase db)
    {
        StringBuilder s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_items");
        s2.append(" ADD COLUMN ");
        s2.append("deleted");
        s2.append(" INTEGER");

        db.execSQL(s2.toString());
    }

    /**
     * Unlike the other ALTER helpers, any SQLiteException from this statement is caught and
     * dropped. Creation or upgrade therefore continues even if the column cannot be added, for
     * example when it already exists.
     */
    private static void execAlterItemsTableStatement33(SQLiteDatabase db)
    {
        StringBuilder s2 = new StringBuilder();
        s2.append("ALTER TABLE ");
        s2.append("catalog_items");
        s2.append(" ADD COLUMN ");
        s2.append("original_price_from_payment_source");
        s2.append(" INTEGER");

        try
        {
            db.execSQL(s2.toString());
        }
        catch(SQLiteException e)
        {
            // not a big deal if we can't do this
            return;
        }

    }
}
