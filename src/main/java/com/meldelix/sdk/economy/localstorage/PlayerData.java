/*
 * Holds one player's stored economy state. It keeps balances and real-spend balances as lists
 * indexed by currency position, and inventory quantities and expiry dates as maps keyed by item
 * code. It also keeps cohorts, signature strings, zid, track, a real-transaction count and an
 * update time. The constructor stores the collections it is given, so the adjust, set and clear
 * methods change those same list and map objects. realTransactionCount and updatedAt are not
 * constructor arguments and stay 0 and null until their setters run.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.Cohort;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PlayerData {

    private List<Long> balances;
    private List<Long> balancesFromRealSpend;
    private Map<String, Integer> inventory;
    private List<Cohort> cohorts;
    private Map<String, Date> inventoryExpiries;

    private String balanceSignature;
    private String inventorySignature;
    private String inventoryExpiriesSignature;

    private String zid;

    private int track;

    private int realTransactionCount;
    private String updatedAt;

    public PlayerData(List<Long> balances, List<Long> balancesFromRealSpend, Map<String, Integer> inventory,
            List<Cohort> cohorts, Map<String, Date> inventoryExpiries,  String balanceSignature, String inventorySignature, String inventoryExpiriesSignature,
            String zid, int track) {
        this.balances = balances;
        this.balancesFromRealSpend = balancesFromRealSpend;
        this.inventory = inventory;
        this.cohorts = cohorts;
        this.inventoryExpiries = inventoryExpiries;
        this.balanceSignature = balanceSignature;
        this.inventorySignature = inventorySignature;
        this.inventoryExpiriesSignature = inventoryExpiriesSignature;
        this.zid = zid;
        this.track = track;
    }

    public List<Long> getBalances() {
        return balances;
    }

    public List<Long> getBalancesFromRealSpend() {
        return balancesFromRealSpend;
    }

    public Map<String, Integer> getInventory() {
        return inventory;
    }

    public List<Cohort> getCohorts() {
        return cohorts;
    }

    public Map<String, Date> getInventoryExpiries() {
        return inventoryExpiries;
    }

    public String getBalanceSignature() {
        return balanceSignature;
    }

    public String getInventorySignature() {
        return inventorySignature;
    }

    public String getInventoryExpiriesSignature() {
        return inventoryExpiriesSignature;
    }

    public String getZid() {
        return zid;
    }

    public int getTrack() {
        return track;
    }

    public int getRealTransactionCount() {
        return realTransactionCount;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Ordinals at or past the list size are skipped. The real-spend value only goes down and stops
     * at 0. For example, 30 with diff -50 gives -20, which is stored as 0.
     */
    public void adjustBalance(int currencyOrdinal, long diff) {
        if (balances.size() > currencyOrdinal) {
            balances.set(currencyOrdinal, balances.get(currencyOrdinal) + diff);
        }

        if (diff < 0 && balancesFromRealSpend.size() > currencyOrdinal) {
            long balanceFromRealSpend = balancesFromRealSpend.get(currencyOrdinal) + diff;
            // If below 0, set back to 0
            if (balanceFromRealSpend < 0) {
                balanceFromRealSpend = 0;
            }
            balancesFromRealSpend.set(currencyOrdinal, balanceFromRealSpend);
        }
    }

    /**
     * An absent item is inserted even when diff is zero or negative. For example, absent with -3
     * stores -3. The sum is narrowed to int by a cast.
     */
    public void adjustInventory(String itemCode, long diff) {
        if (inventory.containsKey(itemCode)) {
            long balance = inventory.get(itemCode);
            balance += diff;
            inventory.put(itemCode, (int) balance);
        } else {
            inventory.put(itemCode, (int) diff);
        }
    }

    /**
     * diff is in milliseconds, added to the stored expiry rather than to now. For example, an
     * expiry at 10,000 with diff 5,000 becomes 15,000 whatever now is. Only an absent item starts
     * from now + diff.
     */
    public void adjustExpiringInventory(String itemCode, long diff, long now) {
        if (inventoryExpiries.containsKey(itemCode)) {
            Date date = inventoryExpiries.get(itemCode);
            inventoryExpiries.put(itemCode, new Date(date.getTime() + diff));
        } else {
            inventoryExpiries.put(itemCode, new Date(now + diff));
        }
    }

    /**
     * Balances are set to 0 rather than removed, so the list length and ordinals stay valid.
     * Real-spend balances, cohorts and signatures are left unchanged.
     */
    public void clear() {
        for (int i=0; i<balances.size(); i++) {
            balances.set(i, 0l);
        }
        inventory.clear();
        inventoryExpiries.clear();
    }

    /**
     * An ordinal at or past the list size is ignored, as in adjustBalance.
     */
    public void setBalance(int currencyOrdinal, long balance) {
        if (balances.size() > currencyOrdinal) {
            balances.set(currencyOrdinal, balance);
        }
    }

    public void setInventory(String itemCode, long quantity) {
        inventory.put(itemCode, (int) quantity);
    }

    public void setExpiringInventory(String itemCode, Date expiry) {
        inventoryExpiries.put(itemCode, expiry);
    }

    public void setRealTransactionCount(int realTransactionCount) {
        this.realTransactionCount = realTransactionCount;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
