/*
 * Holds the catalog of purchasable items together with their categories, campaigns and
 * experiments. It is built either from ready-made lists or from a server-style JSON object with
 * separate original and override item arrays. Both paths link each item to its category and
 * campaign, then split items into originals and overrides by isOriginal(). Readers mostly go
 * through getItems(), which merges the two buckets by code so that an override replaces the
 * original and a deleted entry hides it; the code and SKU lookups and toJsonObject all work on
 * that merged view. updateCatalog replaces every list at once, and clone() hands out read-only
 * views of the current lists.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Catalog stores a list of all the data needed for the UI layer to display the purchasable items.
 */
public class Catalog implements Cloneable, JsonSerializable, JsonSerializingConstants {
    private static final String LOG_TAG = Catalog.class.getSimpleName();

    /**
     * Items whose isOriginal() is true. Together with mOverrideItems this holds every item,
     * deleted ones included, in the order the items were supplied, which is priority order after
     * JSON parsing.
     */
    private List<Item> mOriginalItems = new ArrayList<Item>();
    /**
     * Items whose isOriginal() is false; getItems() applies them after the originals, so for a
     * shared code they win.
     */
    private List<Item> mOverrideItems = new ArrayList<Item>();
    private List<Campaign> mCampaigns = new ArrayList<Campaign>();
    private List<Category> mCategories = new ArrayList<Category>();
    private List<Experiment> mExperiments = new ArrayList<Experiment>();

    /**
     * Keeps the given category, campaign and experiment lists themselves rather than copies, so
     * clear() and the attach calls below act on the caller's lists and objects. Categories and
     * campaigns are found by linear scans. An item whose category or campaign code matches nothing
     * stays in the item lists but is left unattached.
     */
    public Catalog(List<Category> categories, List<Campaign> campaigns, List<Item> items, List<Experiment> experiments) {
        mCategories = categories;
        mCampaigns = campaigns;
        mExperiments = experiments;

        for (Item item : items) {
            Category category = getCategoryByCode(item.getCategoryCode());
            if (category != null) {
                category.addItem(item);
                item.setCategory(category);
            }

            if (item.getCampaignCode() != null) {
                Campaign campaign = getCampaignByCode(item.getCampaignCode());
                if (campaign != null) {
                    campaign.addItem(item);
                    item.setCampaign(campaign);
                }
            }
        }

        // A second pass sorts items into the two buckets; order within each bucket follows the
        // input list.
        for (Item item : items) {
            if (item.isOriginal()) {
                mOriginalItems.add(item);
            } else {
                mOverrideItems.add(item);
            }
        }
    }

    /**
     * A null object leaves all five lists empty from their initializers, because parseJsonResponse
     * ignores null.
     */
    public Catalog(JSONObject catalog) {
        this.parseJsonResponse(catalog);
    }

    @Override
    public Catalog clone() {
        Catalog result;
        try {
            // super.clone() copies field references only, and the lines below then wrap this
            // catalog's current lists in unmodifiable views. The views share the lists, so clear()
            // on this catalog also empties the clone, while a later updateCatalog swaps in new
            // lists that the clone never sees. Calling clear() on the clone throws
            // UnsupportedOperationException.
            result = (Catalog)super.clone();
        } catch (CloneNotSupportedException e) {
            result = new Catalog((JSONObject) null);
        }

        result.mCampaigns = Collections.unmodifiableList(this.mCampaigns);
        result.mCategories = Collections.unmodifiableList(this.mCategories);
        result.mOriginalItems = Collections.unmodifiableList(this.mOriginalItems);
        result.mOverrideItems = Collections.unmodifiableList(this.mOverrideItems);
        result.mExperiments = Collections.unmodifiableList(this.mExperiments);

        return result;
    }

    /**
     * Replaces every list with freshly parsed ones; a null argument keeps the current data.
     */
    public void updateCatalog(JSONObject catalog) {
        parseJsonResponse(catalog);
    }

    /**
     * Empties the list objects in place rather than replacing them, which reaches lists passed to
     * the list constructor and views held by a clone.
     */
    public void clear() {
        mOriginalItems.clear();
        mOverrideItems.clear();
        mCampaigns.clear();
        mCategories.clear();
        mExperiments.clear();
    }

    /**
     * Builds the effective item set keyed by exact, case-sensitive code: originals first, then
     * overrides, each later entry replacing the earlier one or, when deleted, removing it.
     * Example: original A plus override A gives the override; original A with a deleted override A
     * leaves A out; a deleted original A followed by a live override A brings A back. The result
     * is in HashMap order, not priority order, and is a new list on each call.
     */
    public List<Item> getItems() {
        Map<String, Item> tmpItems = new HashMap<String, Item>();
        for (Item item : mOriginalItems) {
            if (item.isDeleted()) {
                tmpItems.remove(item.getCode());
            } else {
                tmpItems.put(item.getCode(), item);
            }
        }
        for (Item item : mOverrideItems) {
            if (item.isDeleted()) {
                tmpItems.remove(item.getCode());
            } else {
                tmpItems.put(item.getCode(), item);
            }
        }

        return new ArrayList<Item>(tmpItems.values());
    }

    /**
     * Raw contents of both buckets, originals then overrides, with deleted and superseded items
     * kept.
     */
    public List<Item> getAllItems() {
        List<Item> result = new ArrayList<Item>();
        for (Item item : mOriginalItems) {
            result.add(item);
        }
        for (Item item : mOverrideItems) {
            result.add(item);
        }

        return result;
    }

    /**
     * Returns a copy of the list, so callers can change it without touching the catalog; the
     * elements themselves are shared.
     */
    public List<Category> getCategories() {
        return new ArrayList<Category>(mCategories);
    }

    public List<Campaign> getCampaigns() {
        return new ArrayList<Campaign>(mCampaigns);
    }

    public List<Experiment> getExperiments() {
        return new ArrayList<Experiment>(mExperiments);
    }

    /**
     * Reads the incentives category's own item list rather than getItems(), so the override and
     * deleted merge is not applied here. Any code under the incentives prefix counts, including ad
     * codes: com.meldelix.economy.incentives.ad.x appears both here and in getRewardAdItems.
     */
    public List<Item> getUpgradeIncentiveItems() {
        List<Item> upgradeItems = new ArrayList<Item>();
        Category category = getCategoryByCode("com.meldelix.economy.incentives");
        if (category != null) {
            for (Item i : category.getItems()) {
                if (i.getCode().startsWith("com.meldelix.economy.incentives")) {
                    upgradeItems.add(i);
                }
            }
        }
        return upgradeItems;
    }

    /**
     * Returns the items of the incentives category whose code marks them as ad rewards.
     * @return These items
     */
    public List<Item> getRewardAdItems() {
        List<Item> adItems = new ArrayList<Item>();
        Category category = getCategoryByCode("com.meldelix.economy.incentives");
        if (category != null) {
            for (Item i : category.getItems()) {
                if (i.getCode().startsWith("com.meldelix.economy.incentives.ad")) {
                    adItems.add(i);
                }
            }
        }
        return adItems;
    }

    /**
     * Narrows getRewardAdItems to items whose xData names provider zade and the given slot, both
     * compared ignoring case. optString yields an empty string for a missing key, so items without
     * these keys never match a non-empty slot.
     */
    public List<Item> getZadeRewardAdItemsForSlot(String zadeAdSlot) {
        List<Item> zadeAdItems = new ArrayList<>();
        List<Item> allItems = getRewardAdItems();
        for (Item i : allItems) {
            String adProvider = i.getXData().optString("ad_provider");
            String adSlot = i.getXData().optString("ad_slot");
            if (adProvider != null && adSlot != null && adProvider.equalsIgnoreCase("zade")
                    && adSlot.equalsIgnoreCase(zadeAdSlot)) {
                zadeAdItems.add(i);
            }
        }

        return zadeAdItems;
    }

    /**
     * Same filter, by provider trial_pay only, with no slot check.
     */
    public List<Item> getTrialPayAdItems() {
        List<Item> tpAdItems = new ArrayList<>();
        List<Item> allItems = getRewardAdItems();
        for (Item i : allItems) {
            String adProvider = i.getXData().optString("ad_provider");
            if (adProvider != null && adProvider.equalsIgnoreCase("trial_pay")) {
                tpAdItems.add(i);
            }
        }

        return tpAdItems;
    }

    /**
     * Linear scan returning the first category with an exactly equal code, or null; a null
     * argument never matches, since equals(null) is false.
     */
    public Category getCategoryByCode(String code) {
        for (Category category : mCategories) {
            if (category.getCode().equals(code)) {
                return category;
            }
        }

        return null;
    }

    public Experiment getExperimentByName(String name) {
        for (Experiment experiment : mExperiments) {
            if (experiment.getName().equals(name)) {
                return experiment;
            }
        }

        return null;
    }

    /**
     * Same first-match linear lookup as getCategoryByCode, over campaigns.
     */
    public Campaign getCampaignByCode(String code) {
        for (Campaign campaign : mCampaigns) {
            if (campaign.getCode().equals(code)) {
                return campaign;
            }
        }

        return null;
    }


    /**
     * Searches the merged getItems() view by exact code. Deleted entries are already gone from
     * that view, so a code whose latest entry is deleted gives null.
     */
    public Item getItemByCode(String code) {
        for (Item item : getItems()) {
            if (item.getCode().equals(code)) {
                if (item.isDeleted()) {
                    return null;
                }
                return item;
            }
        }

        return null;
    }

    /**
     * If several merged items share a SKU, the first in HashMap iteration order is returned, so
     * priority does not decide which one.
     */
    public Item getItemBySku(String sku) {
        for (Item item : getItems()) {
            if (item.getSku().equals(sku)) {
                if (item.isDeleted()) {
                    return null;
                }
                return item;
            }
        }

        return null;
    }

    /**
     * Matches the SKU exactly and the variant code through EqualsUtils.areEqual; as in
     * getItemBySku, the first match in the merged view wins.
     */
    public Item getItemBySkuAndVariantCode(String sku, String variantCode) {
        for (Item item : getItems()) {
            // Items and purchases may have no variant code.
            if (item.getSku().equals(sku) && EqualsUtils.areEqual(item.getVariantCode(), variantCode)) {
                if (item.isDeleted()) {
                    return null;
                }
                return item;
            }
        }

        return null;
    }

    /**
     * Writes only the merged items under items, so replaced originals and deleted entries are
     * lost. This layout differs from the original_items and override_items form read by
     * parseJsonResponse; fromJsonObject reads this layout back.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("class", this.getClass().getName());
        json.put("items", JsonSerializingHelper.jsonArrayFromObjects(this.getItems()));
        json.put("categories", JsonSerializingHelper.jsonArrayFromObjects(this.mCategories));
        json.put("campaigns", JsonSerializingHelper.jsonArrayFromObjects(this.mCampaigns));
        json.put("experiments", JsonSerializingHelper.jsonArrayFromObjects(this.mExperiments));

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    /**
     * Reverses toJsonObject through the list constructor. Each of the four keys is required, and a
     * missing one throws JSONException. Each rebuilt item's isOriginal() decides its bucket.
     */
    public static Catalog fromJsonObject(JSONObject json) throws JSONException {
        List<Item>items = JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("items"));
        List<Category>categories = JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("categories"));
        List<Campaign>campaigns = JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("campaigns"));
        List<Experiment>experiments = JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("experiments"));

        return new Catalog(categories, campaigns, items, experiments);
    }

    public static Catalog fromJsonString(String jsonString) throws JSONException {
        return Catalog.fromJsonObject(new JSONObject(jsonString));
    }

    /**
     * Keys categories by code, so a later entry with the same code replaces an earlier one.
     * Non-object entries, null results from createCategory and entries without a code are skipped,
     * and a null array gives an empty map.
     */
    protected Map<String, Category> populateCategoryList(final JSONArray categoryDataOjects) {
        Map<String, Category> result = new HashMap<String, Category>();
        if (categoryDataOjects != null) {
            final int numCategories = categoryDataOjects.length();
            for (int i = 0; i < numCategories; ++i) {
                final JSONObject categoryData = categoryDataOjects.optJSONObject(i);
                if (categoryData != null) {
                    final Category category = createCategory(categoryData);
                    if (category != null && category.getCode() != null) {
                        result.put(category.getCode(), category);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same rules as populateCategoryList, for campaigns.
     */
    protected Map<String, Campaign> populateCampaignList(final JSONArray campaignDataArray) {
        Map<String, Campaign> campaigns = new HashMap<String, Campaign>();
        if (campaignDataArray != null) {
            final int numCampaigns = campaignDataArray.length();
            for (int i = 0; i < numCampaigns; ++i) {
                final JSONObject campaignData = campaignDataArray.optJSONObject(i);
                if (campaignData != null) {
                    final Campaign campaign = createCampaign(campaignData);
                    if (campaign != null && campaign.getCode() != null) {
                        campaigns.put(campaign.getCode(), campaign);
                    }
                }
            }
        }

        return campaigns;
    }

    /**
     * Same rules again, but experiments are keyed by name.
     */
    protected Map<String, Experiment> populateExperimentList(final JSONArray experimentDataArray) {
        Map<String, Experiment> experiments = new HashMap<String, Experiment>();
        if (experimentDataArray != null) {
            final int numExperiments = experimentDataArray.length();
            for (int i = 0; i < numExperiments; ++i) {
                final JSONObject experimentData = experimentDataArray.optJSONObject(i);
                if (experimentData != null) {
                    final Experiment experiment = createExperiment(experimentData);
                    if (experiment != null && experiment.getName() != null) {
                        experiments.put(experiment.getName(), experiment);
                    }
                }
            }
        }

        return experiments;
    }

    /**
     * Parses originals, then overrides, into one list and sorts it by ascending priority.
     * Collections.sort is stable, so items with equal priority keep originals before overrides and
     * keep their array order. Example: originals with priorities 5 and 1 plus an override with 1
     * come out as original 1, override 1, original 5.
     */
    protected List<Item> populateItemList(final JSONArray originalItemDataArray, final JSONArray overrideItemDataArray) {
        List<Item> items = new ArrayList<Item>();

        if (originalItemDataArray != null || overrideItemDataArray != null) {
            addItem(originalItemDataArray, items, true);
            addItem(overrideItemDataArray, items, false);

            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(Item i1, Item i2) {
                    return i1.getPriority() - i2.getPriority();
                }
            });
        }

        return items;
    }

    /**
     * Adds parsed items to the shared list with the given original flag. An item whose parse
     * throws is logged and skipped rather than aborting the whole catalog, and an item without a
     * code is dropped.
     */
    private void addItem(JSONArray itemDataArray, List<Item> items, boolean original) {
        if (itemDataArray == null) {
            return;
        }
        for (int i = 0; i < itemDataArray.length(); i++) {
            final JSONObject itemData = itemDataArray.optJSONObject(i);
            if (itemData != null) {
                Item item = null;

                try {
                    item = createItem(itemData, original);
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not parse item: " + itemData, e);
                }

                if (item != null && item.getCode() != null) {
                    items.add(item);
                }
            }
        }
    }

    /**
     * Protected factory hooks that subclasses may override to build their own subtypes; createItem
     * may throw, which addItem catches.
     */
    protected Item createItem(final JSONObject itemData, boolean original) throws JSONException {
        return new Item(itemData, original);
    }

    protected Category createCategory(final JSONObject categoryData) {
        return new Category(categoryData);
    }

    protected Campaign createCampaign(final JSONObject campaignData) {
        return new Campaign(campaignData);
    }

    protected Experiment createExperiment(final JSONObject experimentData) {
        return new Experiment(experimentData);
    }

    /**
     * Builds all maps and lists in locals and assigns the fields only at the end, so the catalog
     * keeps its old lists until the new ones are complete. The attach step uses map lookups
     * instead of the linear scans of the list constructor. Category, campaign and experiment order
     * comes from HashMap values, while the item buckets keep the priority order from
     * populateItemList.
     */
    protected void parseJsonResponse(JSONObject iapDataObject) {
        if (iapDataObject != null) {
            final Map<String, Category> categories = populateCategoryList(iapDataObject.optJSONArray("categories"));
            final Map<String, Campaign> campaigns = populateCampaignList(iapDataObject.optJSONArray("campaigns"));
            final Map<String, Experiment> experiments = populateExperimentList(iapDataObject.optJSONArray("experiments"));

            final List<Item> items = populateItemList(iapDataObject.optJSONArray("original_items"), iapDataObject.optJSONArray("override_items"));
            // Once we're done in here, we need to attach all the items to their categories and campaigns.
            for (Item item : items) {
                Category category = categories.get(item.getCategoryCode());
                if (category != null) {
                    category.addItem(item);
                    item.setCategory(category);
                }

                if (item.getCampaignCode() != null) {
                    Campaign campaign = campaigns.get(item.getCampaignCode());
                    if (campaign != null) {
                        campaign.addItem(item);
                        item.setCampaign(campaign);
                    }
                }
            }

            List<Item> originalItems = new ArrayList<Item>();
            List<Item> overrideItems = new ArrayList<Item>();
            for (Item item : items) {
                if (item.isOriginal()) {
                    originalItems.add(item);
                } else {
                    overrideItems.add(item);
                }
            }

            // Fresh lists replace the old ones instead of clearing them, so copies returned by the
            // getters and views held by a clone keep the previous contents.
            this.mCategories = new ArrayList<Category>(categories.values());
            this.mCampaigns = new ArrayList<Campaign>(campaigns.values());
            this.mExperiments = new ArrayList<Experiment>(experiments.values());

            this.mOriginalItems = originalItems;
            this.mOverrideItems = overrideItems;
        }
    }

    /**
     * True only when there is at least one category and one original item; a catalog with only
     * override items reports false.
     */
    public boolean hasData() {
        return mCategories != null && !mCategories.isEmpty() && mOriginalItems != null && !mOriginalItems.isEmpty();
    }
}
