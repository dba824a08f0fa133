/*
 * Keeps a local SQLite copy of one user's economy state: currency balances, a separate set of
 * balances from real spend, inventory quantities, inventory expiry times and cohort code and name
 * pairs. The public set methods each reconcile a whole server snapshot against what getBalances,
 * getInventory and the other readers return, inside one database transaction.
 * processTransactionRecord and processAccountAdjustment apply single changes on top of that state.
 * Real-spend balances share the account_balances table with ordinary balances and are told apart
 * only by the REAL_SPEND suffix on currency_identifier. The nested helper creates and upgrades the
 * four tables from the static CREATE statement builders at the end.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserAccountDataHome extends DataHome implements LocalStorageConstants
{
	// Logging
	private static final String LOG_TAG = UserAccountDataHome.class.getSimpleName();
	
	// Suffix marking balances that come from real spend
    private static final String REAL_SPEND = "__RealSpend";
	
    // Construct the class
	public UserAccountDataHome(Context c)
	{
		// Only the helper is built here; the mDatabase handle that every method below uses is not
		// opened in this constructor.
		mDatabaseHelper = new UserAccountDbHelper(c);
	}
	
	//***** PUBLIC METHODS
	
	// Sync the balances for this user with an array of balances from the server
	public boolean setBalances(Map<String, Long> balances)
	{
        // Returns false if any step throws. The transaction then ends without being marked
        // successful, so none of the inserts or updates made in this call are kept.
        boolean rval = true;
		mDatabase.beginTransaction();
	    try
	    {
	    	// The current non-real-spend balances are read once, before any writes, so each
	    	// incoming code can be classed as an update or an insert. Codes that exist locally but
	    	// are missing from the map are left untouched, unlike in setInventory and setCohorts.
	    	Map<String, Long> existingBalances = getBalances();
	    	for(String currencyCode : balances.keySet())
	    	{
	    		// If a balance with this currencycode exists in this list update the value if different
	    		if(existingBalances.get(currencyCode) != null)
	    		{
	    			// Only changed amounts are written. For example, local GOLD=100 and server
	    			// GOLD=100 causes no update, while server GOLD=120 calls the three-argument
	    			// setBalance, whose transaction nests inside this one.
	    			if(existingBalances.get(currencyCode).longValue() != balances.get(currencyCode).longValue())
		    			setBalance(currencyCode, balances.get(currencyCode), false);
	    		}
	    		// Add it if it doesn't exist
	    		else
	    		{
	    	        // A new row gets the plain code with no suffix, so getBalances will see it.
	    	        ContentValues values = new ContentValues();
	    	        values.put("currency_identifier", currencyCode);
	    	        values.put("amount", balances.get(currencyCode));
	    	        mDatabase.insert("account_balances", null, values);
	    		}
	    	}
	    	mDatabase.setTransactionSuccessful();
	    }
	    catch (Exception e)
	    {
	    	EconomyLog.e(LOG_TAG,"Could not sync balances with local database",e);
	    	rval = false;
	    }
	    finally
	    {
	    	mDatabase.endTransaction();
	    }
	    
	    return rval;
	}
	
	// Sync the balances for this user with an array of balances from the server for real spend
	public boolean setBalancesFromRealSpend(Map<String, Long> balancesFromRealSpend)
	{
        boolean rval = true;
		mDatabase.beginTransaction();
	    try
	    {
	    	// getBalancesFromRealSpend returns keys with the suffix already removed, so they
	    	// compare directly against the server's plain codes.
	    	Map<String, Long> existingBalances = getBalancesFromRealSpend();
	    	for(String currencyCode : balancesFromRealSpend.keySet())
	    	{
	    		// If a balance with this currencycode exists in this list update the value if different
	    		if(existingBalances.get(currencyCode) != null)
	    		{
	    			if(existingBalances.get(currencyCode).longValue() != balancesFromRealSpend.get(currencyCode).longValue())
		    			setBalance(currencyCode, balancesFromRealSpend.get(currencyCode), true);
	    		}
	    		// Add it if it doesn't exist
	    		else
	    		{
	    	        ContentValues values = new ContentValues();
	    	        // The suffix is appended on insert, so GOLD is stored as GOLD__RealSpend.
	    	        // setBalance(..., true) appends it again when it looks the row up later.
	    	        values.put("currency_identifier", currencyCode + REAL_SPEND);
	    	        values.put("amount", balancesFromRealSpend.get(currencyCode));
	    	        mDatabase.insert("account_balances", null, values);
	    		}
	    	}
	    	mDatabase.setTransactionSuccessful();
	    }
	    catch (Exception e)
	    {
	    	EconomyLog.e(LOG_TAG,"Could not sync balances with local database",e);
	    	rval = false;
	    }
	    finally
	    {
	    	mDatabase.endTransaction();
	    }
	    
	    return rval;
	}
	
	// Sync the cohorts in the objects against the local persitance data
	public boolean setCohorts(List<Cohort> cohorts)
	{
        boolean rval = true;
		mDatabase.beginTransaction();
	    try
	    {
	    	// Stored cohorts are indexed by code so each server cohort can be matched. The same
	    	// map then serves as the list of leftovers to delete.
	    	List<Cohort> existingCohortsList = getCohorts();
	    	Map<String, Cohort> existingCohorts = new HashMap<String, Cohort>();
	    	for(Cohort c : existingCohortsList)
	    		existingCohorts.put(c.getCode(), c);

	    	for(Cohort cohort : cohorts)
	    	{
	    		String cohortCode = cohort.getCode();
	    		// If a cohort with this code exists in the local db check for new name otherwise add it
	    		if(existingCohorts.get(cohortCode) != null)
	    		{
	    			// A changed name is written through updateCohortName, which opens its own
	    			// transaction nested in this one.
	    			if(!existingCohorts.get(cohortCode).getName().equals(cohort.getName()))
		    		{
	    				updateCohortName(cohortCode,cohort.getName());
		    		}
	    			// Remove this cohort code from the list so that only cohorts missing from the server get deleted
    				existingCohorts.remove(cohortCode);
	    		}
	    		// Insert the new cohort code and name
	    		else
	    		{
	    			ContentValues values = new ContentValues();
	    			values.put("code", cohortCode);
	    			values.put("name", cohort.getName());
	    	        mDatabase.insert("account_cohorts", null, values);
	    		}
	    	}

	    	// Whatever is still in the map was stored locally but is absent from the server list,
	    	// so it is deleted. For example, local {A,B} with server {A,C} updates A, inserts C
	    	// and deletes B.
	    	for(String cohortCode : existingCohorts.keySet())
	    		deleteCohort(cohortCode);

	        mDatabase.setTransactionSuccessful();
	    }
	    catch (Exception e)
	    {
	    	EconomyLog.e(LOG_TAG,"Could not sync cohorts with local database",e);
	    	rval = false;
	    }
	    finally
	    {
	    	mDatabase.endTransaction();
	    }
	    
	    return rval;
	}
	
	
	// Sync the inventory for this user with an array of inventory from the server
	public boolean setInventory(Map<String, Integer> inventory)
	{
        boolean rval = true;
		mDatabase.beginTransaction();
	    try
	    {
	    	// getInventory returns a new map, so removing matched codes from it does not touch the
	    	// database. Leftover codes, stored locally but not sent by the server, are set to
	    	// quantity 0 rather than deleted. For example, local {SWORD:2, SHIELD:1} with server
	    	// {SWORD:3} leaves SWORD=3 and SHIELD=0.
	    	Map<String, Integer> existingInventory = getInventory();
	    	for(String goodCode : inventory.keySet())
	    	{
	    		// If no good with this identifier is stored locally insert it
	    		if(existingInventory.get(goodCode) == null)
	    		{
	            	ContentValues values = new ContentValues();
	                values.put("good_identifier", goodCode);
	                values.put("quantity", inventory.get(goodCode));
	                mDatabase.insert("account_inventory",null,values);
	    		}
	    		else
	    		{
	    			// Set the quantity of the good to the quantity from the server
	    			setGoodQuantity(goodCode, inventory.get(goodCode));
	    			
	    			// Remove from list
	    			existingInventory.remove(goodCode);
	    		}
	    	}
	    	
	    	// We already adjusted existing goods now set to 0 if they didn't come from server
	    	for(String goodCode : existingInventory.keySet())
	    		setGoodQuantity(goodCode, 0);
	    	
	    	mDatabase.setTransactionSuccessful();
	    }
	    catch (Exception e)
	    {
	    	EconomyLog.e(LOG_TAG,"Could not sync inventory with local database",e);
	    	rval = false;
	    }
	    finally
	    {
	    	mDatabase.endTransaction();
	    }
	    
	    return rval;
	}
	
	// Sync the inventory expiries for this user with an array of expiries from the server
	public boolean setInventoryExpiries(Map<String, Date> inventory)
	{
        boolean rval = true;
		mDatabase.beginTransaction();
	    try
	    {
	    	// Same reconciliation as setInventory, but for expiries. Matched codes go through
	    	// adjustGoodExpiry and new ones are inserted. Leftovers are deleted outright instead
	    	// of zeroed.
	    	Map<String, Date> existingInventory = getInventoryExpiries();
	    	for (String goodCode : inventory.keySet())
	    	{
	    		// If no expiry for this good is stored locally insert it
	    		if (existingInventory.get(goodCode) == null)
	    		{
	    			ContentValues values = new ContentValues();
	                values.put("good_identifier", goodCode);
	                // Expiries are stored as text from DateUtils.dateToISO8601 and parsed back
	                // with dateFromISO8601 in getInventoryExpiries.
	                String expiry = DateUtils.dateToISO8601(inventory.get(goodCode));
	                values.put("expiry", expiry);
	                mDatabase.insert("account_inventory_expiries",null,values);
	    		}
	    		else
	    		{
	    			// Update the good expiry
	    			adjustGoodExpiry(goodCode, inventory.get(goodCode));
	    			
	    			// Remove from list
	    			existingInventory.remove(goodCode);
	    		}
	    	}
	    	
	    	// We already adjusted existing expiries now delete those that didn't come from server
	    	for(String goodCode : existingInventory.keySet()) {
	    		deleteInventoryExpiry(goodCode);
	    	}
	    	
	    	mDatabase.setTransactionSuccessful();
	    }
	    catch (Exception e)
	    {
	    	EconomyLog.e(LOG_TAG,"Could not sync inventory expiries with local database",e);
	    	rval = false;
	    }
	    finally
	    {
	    	mDatabase.endTransaction();
	    }
	    
	    return rval;
	}
	
	/**
	 * Used only by setInventoryExpiries, inside its transaction, with no error handling of its
	 * own. An exception here reaches that method's catch, and the whole sync returns false.
	 */
	private void deleteInventoryExpiry(String code)
	{
		final String whereClause = "good_identifier = ?";
		final String[] whereArgs = {code};
		mDatabase.delete("account_inventory_expiries", whereClause, whereArgs);
	}
	
	public Map<String, Long> getBalances()
	{
		Map<String, Long> balances = new HashMap<String,Long>(10);
		
		// Reads the whole table and filters in Java, skipping rows whose identifier ends with
		// REAL_SPEND. If two rows share an identifier, the one read later wins in the map.
		Cursor c = mDatabase.query("account_balances", null, null, null, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				String currencyCode = c.getString(c.getColumnIndex("currency_identifier"));
				long amount = c.getLong(c.getColumnIndex("amount"));
				
				if(currencyCode.endsWith(REAL_SPEND) == false)
					balances.put(currencyCode,amount);
			}
		}
		finally
		{
			c.close();
		}
		
		return balances;
	}
	
	public Map<String, Long> getBalancesFromRealSpend()
	{
		Map<String, Long> balances = new HashMap<String,Long>(10);
		
		Cursor c = mDatabase.query("account_balances", null, null, null, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				String currencyCode = c.getString(c.getColumnIndex("currency_identifier"));
				long amount = c.getLong(c.getColumnIndex("amount"));
				
				// String.replace removes every occurrence of the suffix, so GOLD__RealSpend
				// becomes GOLD.
				if(currencyCode.endsWith(REAL_SPEND))
					balances.put(currencyCode.replace(REAL_SPEND, ""),amount);
			}
		}
		finally
		{
			c.close();
		}
		
		return balances;
	}
	
	public List<Cohort> getCohorts()
	{
		List<Cohort> cohorts = new ArrayList<Cohort>();
		// Returns every stored cohort in query order; an empty table gives an empty list, not
		// null.
		Cursor c = mDatabase.query("account_cohorts", null, null, null, null, null, null);
		try
		{
			while(c.moveToNext())
			{
				String cohortCode = c.getString(c.getColumnIndex("code"));
				String cohortName = c.getString(c.getColumnIndex("name"));
				cohorts.add(new Cohort(cohortCode,cohortName));
			}
		}
		finally
		{
			c.close();
		}
		return cohorts;
	}
	
	public Map<String, Integer> getInventory()
	{
		Map<String, Integer> inventory = new HashMap<String, Integer>();
		
		// The result includes goods with quantity 0, because setInventory zeroes rows instead of
		// deleting them.
		Cursor c = mDatabase.query("account_inventory", null, null, null, null, null, null);
		
		try
		{
			while (c.moveToNext())
			{
				String goodCode = c.getString(c.getColumnIndex("good_identifier"));
				int quantity = c.getInt(c.getColumnIndex("quantity"));

				inventory.put(goodCode,quantity);
			}
		}
		finally
		{
			c.close();
		}

		return inventory;
	}
	
	public Map<String, Date> getInventoryExpiries()
	{
		Map<String, Date> inventory = new HashMap<String, Date>();
		
		Cursor c = mDatabase.query("account_inventory_expiries", null, null, null, null, null, null);

		try
		{
			while (c.moveToNext())
			{
				String goodCode = c.getString(c.getColumnIndex("good_identifier"));
				String expiryTimestamp = c.getString(c.getColumnIndex("expiry"));
				// Each stored ISO 8601 string is parsed back into a Date by DateUtils, and the map
				// holds whatever that parse returns for the row.
				Date expiries = DateUtils.dateFromISO8601(expiryTimestamp);
				inventory.put(goodCode, expiries);
			}
		}
		finally
		{
			c.close();
		}
		return inventory;
	}
	
	/**
	 * Applies one relative change with no surrounding transaction. Currencies go to adjustBalance
	 * on the ordinary balance, never the real-spend one. Goods go to adjustGoodQuantity with the
	 * amount cast to int.
	 */
	public boolean processAccountAdjustment(AccountAdjustmentRecord adjustment) {
		if(adjustment.isCurrencyAdjustment())
			return adjustBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus(), false);
		else
			return adjustGoodQuantity(adjustment.getCode(), (int)adjustment.getAmountPlusOrMinus());
	}
	
	public boolean processTransactionRecord(TransactionRecord transaction, boolean isSet)
	{
        // Becomes false once any write helper fails. From then on the && short-circuits skip the
        // remaining helper calls, and the transaction is not marked successful, so every change
        // from this record is rolled back. There is no catch here, so an exception propagates
        // after endTransaction runs in finally.
        boolean rval = true;
		
		try
		{
	        mDatabase.beginTransaction();
	        	
	        // The three snapshots are taken once, before the loop, and are not refreshed. Every
	        // adjustment is therefore judged against the state at the start of the record.
	        Map<String, Long> existingBalances = getBalances();
	       	Map<String, Integer> existingInventory = getInventory();
	       	Map<String, Date> existingInventoryExpiries = getInventoryExpiries();
	        // Loop through all of the adjusments in the transaction record
	        for(AccountAdjustmentRecord adjustment : transaction.getAdjustmentRecords())
	        {
	        	// This completely overwrites values
	        	if(isSet)
	        	{
	    			// In set mode amounts are absolute. A currency goes through the two-argument
	    			// setBalance, which updates the matching row or inserts one if none matched.
	    			if(adjustment.isCurrencyAdjustment())
		            	rval &= rval && setBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus());
		            else
	        		{
						// A positive duration makes this an expiry rather than a quantity, leaving
						// the good's quantity row unchanged. The expiry is the transaction time
						// plus the duration in milliseconds. For example, a transaction at
						// 1,000,000 ms with duration 60,000 gives an expiry of 1,060,000 ms.
						if (adjustment.getDuration() > 0) 
						{
							if(existingInventoryExpiries.get(adjustment.getCode()) == null)
							{
								ContentValues values = new ContentValues();
								values.put("good_identifier", adjustment.getCode());
								String expiry = DateUtils.dateToISO8601(new Date(adjustment.getDuration() + transaction.getDate().getTime()));
								values.put("expiry", expiry);
								mDatabase.insert("account_inventory_expiries", null, values);
							} 
							else 
							{
								adjustGoodExpiry(adjustment.getCode(), new Date(adjustment.getDuration() + transaction.getDate().getTime()));
							}
						} 
						else 
						{
							// With no duration the amount replaces the quantity, and a good with
							// no local row is inserted with it.
							if (existingInventory.get(adjustment.getCode()) == null) 
							{
								ContentValues values = new ContentValues();
								values.put("good_identifier", adjustment.getCode());
								values.put("quantity", (int) adjustment.getAmountPlusOrMinus());
								mDatabase.insert("account_inventory", null, values);
							} 
							else 
							{
								setGoodQuantity(adjustment.getCode(), (int) adjustment.getAmountPlusOrMinus());
							}
						}
					}
	        	}
	        	else
	        	{
		        	// If this is a currency
		        	if(adjustment.isCurrencyAdjustment())
		        	{
		        		// If a balance with this currencycode exists in this list do the sync
		        		if(existingBalances.get(adjustment.getCode()) != null)
		            	{
		        			// In add mode the new balance is the snapshot value plus the signed
		        			// amount, so a stored 100 with an adjustment of -30 writes 70.
		        			rval = rval && setBalance(adjustment.getCode(), existingBalances.get(adjustment.getCode()) + adjustment.getAmountPlusOrMinus());
		            	}
		        		// Otherwise set it to the adjustment amount
		        		else
		        		{
		        			// No local row exists for this currency, so setBalance inserts one.
		        			rval = rval && setBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus());
		        		}
		        	}
		        	// Else if it's a good
		        	else
		        	{
		            	// If the inventory item existed, update its quantity
		    			if(existingInventory.get(adjustment.getCode()) != null)
		    			{
		    				// Goods follow the same add rule. The boolean tells the three-argument
		    				// setGoodQuantity whether to update the existing row or insert a new
		    				// one.
		    				rval = rval && setGoodQuantity(adjustment.getCode(), existingInventory.get(adjustment.getCode()) + (int)adjustment.getAmountPlusOrMinus(), false);
		    			}
		    			// If this transaction created a new inventory item for the user, create it locally
		    			else
		    			{
		    				rval = rval && setGoodQuantity(adjustment.getCode(), (int)adjustment.getAmountPlusOrMinus(), true);
		    			}
		        	}
	        	}
	        }
	        
	        // Set the transaction successful
	        if(rval == true)
	        	mDatabase.setTransactionSuccessful();
		}	        
        finally
        {
        	// endTransaction commits only if setTransactionSuccessful was reached; otherwise every
        	// write in this call is discarded.
        	mDatabase.endTransaction();
        }
        
        return rval;
	}
	
	//***** PRIVATE INTERNAL METHODS
	private boolean setBalance(String currencyCode, long amount)
	{	
        // Opens no transaction of its own and works only on unsuffixed codes. The result is false
        // when insert returns -1 or when any call throws.
        boolean rval = true;
        try
        {
            ContentValues values = new ContentValues();
            values.put("amount", amount);
            
            String whereClause = "currency_identifier = ?";
            String[] whereArgs = {currencyCode};
            
            // A currency with no local row gets one, so the balance is stored either way.
            if (mDatabase.update("account_balances", values, whereClause, whereArgs) == 0)
            {
                values.put("currency_identifier", currencyCode);
                rval = mDatabase.insert("account_balances", null, values) != -1;
            }
        }
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update balance in local db",e);
        	rval = false;
        }
		
		return rval;
	}
	
	private boolean setGoodQuantity(String goodCode, int amount, boolean isNew)
	{	
        boolean rval = true;
		try{
			// isNew chooses insert or update without checking the table. The caller must know
			// whether a row exists, as processTransactionRecord does from its inventory snapshot.
			if(isNew)
			{
                ContentValues values = new ContentValues();
                values.put("good_identifier", goodCode);
                values.put("quantity", amount);
                mDatabase.insert("account_inventory",null,values);
			}
			else
			{
	            ContentValues values = new ContentValues();
	            values.put("quantity", amount);
	            
	            String whereClause = "good_identifier = ?";
	            String[] whereArgs = {goodCode};
	            // The count of updated rows is not checked, so a code with no row changes nothing
	            // and still returns true.
	            mDatabase.update("account_inventory", values, whereClause, whereArgs);
			}
		}
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update inventory in local db",e);
        	rval = false;
        }
		
		return rval;
	}
	
	// Update the local database with the cohort name
	private boolean updateCohortName(String cohortCode, String name)
	{
        boolean rval = true;
		// Called from setCohorts, so this transaction nests inside that one.
		mDatabase.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("name", name);
            
            String whereClause = "code = ?";
            String[] whereArgs = {cohortCode};
            
            mDatabase.update("account_cohorts", values, whereClause, whereArgs);
            
            mDatabase.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update cohort name in local db",e);
        	rval = false;
        }
        finally
        {
        	mDatabase.endTransaction();
        }
		
		return rval;
	}
	
	// Delete a cohort from the local database
	private void deleteCohort(String code)
	{
		// Deletes every row with this code, because the cohorts table has no unique constraint on
		// code.
		final String whereClause = "code = ?";
		final String[] whereArgs = {code};
		mDatabase.delete("account_cohorts", whereClause, whereArgs);
	}
	
	private boolean adjustBalance(String currencyCode, long amount, boolean realSpend)
	{
        boolean rval = true;
        // The current amount is read before the transaction opens, and a currency with no row
        // reads as 0.
        long currentAmount = 0l;
        if(realSpend)
        	{currentAmount = getBalanceFromRealSpend(currencyCode);}
        else
        	{currentAmount = getBalance(currencyCode);}
        
        // The new value is the current amount plus the signed amount, so 50 and -20 give 30.
        long amountWithAdjustment = currentAmount + amount;
		mDatabase.beginTransaction();
        try
        {
        	ContentValues values = new ContentValues();
            values.put("amount", amountWithAdjustment);
        	
	        String whereClause = "currency_identifier = ?";
	        // The real-spend row is found by appending the suffix, matching how
	        // setBalancesFromRealSpend inserts it.
	        String[] whereArgs = {realSpend ? currencyCode+REAL_SPEND : currencyCode};
	        // If no row matches, the update changes nothing and the method still returns true.
	        mDatabase.update("account_balances", values, whereClause, whereArgs);
	        mDatabase.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update balance in local db",e);
        	rval = false;
        }
        finally
        {
        	mDatabase.endTransaction();
        }
		
		return rval;
	}
	
	private boolean setBalance(String currencyCode, long amount, boolean realSpend)
	{
        boolean rval = true;
		mDatabase.beginTransaction();
        try
        {
        	ContentValues values = new ContentValues();
            values.put("amount", amount);
        	
	        String whereClause = "currency_identifier = ?";
	        String[] whereArgs = {realSpend ? currencyCode+REAL_SPEND : currencyCode};
	        // Only updates. setBalances and setBalancesFromRealSpend call it just for codes they
	        // already found locally.
	        mDatabase.update("account_balances", values, whereClause, whereArgs);
	        mDatabase.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update balance in local db",e);
        	rval = false;
        }
        finally
        {
        	mDatabase.endTransaction();
        }
		
		return rval;
	}
	
	private boolean setGoodQuantity(String goodCode, int amount)
	{
		
        boolean rval = true;
        // The quantity is widened to long before being stored in the NUMERIC column.
        long quantityWithAdjustment = amount;
		mDatabase.beginTransaction();
        try
        {
        	ContentValues values = new ContentValues();
            values.put("quantity", quantityWithAdjustment);
        	
	        String whereClause = "good_identifier = ?";
	        String[] whereArgs = {goodCode};
	        mDatabase.update("account_inventory", values, whereClause, whereArgs);
	        mDatabase.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update inventory in local db",e);
        	rval = false;
        }
        finally
        {
        	mDatabase.endTransaction();
        }
		
		return rval;
	}
	
	private boolean adjustGoodQuantity(String goodCode, int amount)
	{
		
        boolean rval = true;
        // The current quantity is 0 when no row exists; a stored 3 with amount -1 writes 2.
        long quantityWithAdjustment = getGoodQuantity(goodCode) + amount;
		mDatabase.beginTransaction();
        try
        {
        	ContentValues values = new ContentValues();
            values.put("quantity", quantityWithAdjustment);
        	
	        String whereClause = "good_identifier = ?";
	        String[] whereArgs = {goodCode};
	        mDatabase.update("account_inventory", values, whereClause, whereArgs);
	        mDatabase.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update inventory in local db",e);
        	rval = false;
        }
        finally
        {
        	mDatabase.endTransaction();
        }
		
		return rval;
	}
	
	// Update the local database with the good expiry
	private boolean adjustGoodExpiry(String goodCode, Date expiry)
	{
		final String table = "account_inventory_expiries";
		
        boolean rval = true;
		mDatabase.beginTransaction();

        String expiryTimestamp = DateUtils.dateToISO8601(expiry);
        
        try
        {
            ContentValues values = new ContentValues();
            values.put("expiry", expiryTimestamp);
            
            final String whereClause = "good_identifier = ?";
            final String[] whereArgs = {goodCode};
            
            // Only the expiry text is replaced; the row is matched by good code.
            mDatabase.update(table, values, whereClause, whereArgs);
            
            mDatabase.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	EconomyLog.e(LOG_TAG,"Could not update inventory expiries in local db",e);
        	rval = false;
        }
        finally
        {
        	mDatabase.endTransaction();
        }
		
		return rval;
	}
	
	private long getBalance(String currencyCode)
	{
		long balance = 0l;
		
		
		String whereClause = "currency_identifier = ?";
		String[] whereArgs = {currencyCode};
		
		// Matches the exact identifier, so a plain code never picks up its real-spend row. With no
		// row the default 0 is returned, and if several rows match only the first is read.
		Cursor c = mDatabase.query("account_balances", null, whereClause, whereArgs, null, null, null);
		try
		{
			if(c.moveToFirst())
			{
				balance = c.getLong(c.getColumnIndex("amount"));
			}
		}
		finally
		{
			c.close();
		}
		
		return balance;
	}
	
	private long getBalanceFromRealSpend(String currencyCode)
	{
		long balance = 0l;
		
		
		String whereClause = "currency_identifier = ?";
		String[] whereArgs = {currencyCode+REAL_SPEND};
		
		Cursor c = mDatabase.query("account_balances", null, whereClause, whereArgs, null, null, null);
		try
		{
			if(c.moveToFirst())
			{
				balance = c.getLong(c.getColumnIndex("amount"));
			}
		}
		finally
		{
			c.close();
		}
		
		return balance;
	}
	
	private int getGoodQuantity(String goodCode)
	{
		// Returns 0 when the good has no row, which adjustGoodQuantity treats as a starting
		// quantity of 0.
		int quantity = 0;
		
		String whereClause = "good_identifier = ?";
		String[] whereArgs = {goodCode};
		
		Cursor c = mDatabase.query("account_inventory", null, whereClause, whereArgs, null, null, null);
		try
		{
			if(c.moveToFirst())
			{
				quantity = c.getInt(c.getColumnIndex("quantity"));
			}
		}
		finally
		{
			c.close();
		}
		
		return quantity;
	}
	

	
	/**
	 * Opens account.db at schema version 23. onCreate builds all four tables for a fresh database,
	 * and onUpgrade adds the tables that older versions lack.
	 */
	private static class UserAccountDbHelper extends SQLiteOpenHelper
    {
		public UserAccountDbHelper(Context context)
        {
            super(context, "account.db", null, 23);
            
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createTable(db,"account_balances",UserAccountDataHome.getCreateBalancesTableStatement());
            createTable(db,"account_inventory", UserAccountDataHome.getCreateInventoryTableStatement());
            createTable(db,"account_cohorts", UserAccountDataHome.getCreateCohortsTableStatement());
            createTable(db,"account_inventory_expiries", UserAccountDataHome.getCreateInventoryExpiriesTableStatement());
            // Called last, after all four tables exist; it does nothing in this class.
            alterTablesOnCreation(db);
        }
        
        public void alterTablesOnCreation(SQLiteDatabase db) 
        {
        	// Does nothing by default
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	// Each check is separate and they run in order, so an old database passes through
        	// every block it predates. From version 3, all three blocks run: the first three
        	// tables are dropped, balances and inventory are recreated, then cohorts and expiries
        	// are created. From 12 to 16 only the expiries table is added, and from 17 on nothing
        	// changes.
        	if(oldVersion < 4)
        	{
        		// Dropping discards any locally stored balances, inventory and cohorts; those
        		// tables stay empty until the set methods write to them again.
        		dropTable(db, "account_balances");
                dropTable(db, "account_inventory");
                dropTable(db, "account_cohorts");
                
                createTable(db,"account_balances",UserAccountDataHome.getCreateBalancesTableStatement());
                createTable(db,"account_inventory", UserAccountDataHome.getCreateInventoryTableStatement());
        	}
        	
        	if(oldVersion < 12)
        	{
        		createTable(db,"account_cohorts", UserAccountDataHome.getCreateCohortsTableStatement());
        	}
        	
        	if(oldVersion < 17) 
        	{
        		createTable(db, "account_inventory_expiries", UserAccountDataHome.getCreateInventoryExpiriesTableStatement());
        	}
        }
    }

	/**
	 * Balances are keyed by an autoincrement pk, and currency_identifier has no unique constraint.
	 * One row per code is kept only by the read-before-insert logic in the sync methods.
	 */
	private static String getCreateBalancesTableStatement()
	{
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append("account_balances").append("(");
        sql.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("currency_identifier").append(" TEXT, ");
        sql.append("amount").append(" NUMERIC");
        sql.append(")");
        
        return sql.toString();
	}
	
	/**
	 * Same shape as balances, with good_identifier and a NUMERIC quantity; the schema does not
	 * prevent duplicate codes here either.
	 */
	private static String getCreateInventoryTableStatement()
	{
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append("account_inventory").append("(");
        sql.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("good_identifier").append(" TEXT, ");
        sql.append("quantity").append(" NUMERIC");

        sql.append(")");
        
        return sql.toString();
	}
	
	//Inventory Expiries Table
	private static String getCreateInventoryExpiriesTableStatement()
	{
        // expiry is a TEXT column holding the ISO 8601 string from DateUtils.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append("account_inventory_expiries").append("(");
        sql.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("good_identifier").append(" TEXT, ");
        sql.append("expiry").append(" TEXT");
        sql.append(")");
        	        
        return sql.toString();
	}

	//Cohorts table
	private static String getCreateCohortsTableStatement()
	{
        // There is no pk column here, so updates and deletes match rows by code.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append("account_cohorts").append("(");
        sql.append("code").append(" TEXT, ");
        sql.append("name").append(" TEXT");
       
        sql.append(")");
        	        
        return sql.toString();
	}
}
