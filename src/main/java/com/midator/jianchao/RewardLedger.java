/*
 * Counts rewarded ads per account per day. The resource supply type has its own bucket with a
 * limit of three, and every other type has a limit of fifteen. Each bucket is a single Store
 * string of the form "day|count|package,package". normalized resets a bucket whenever its day
 * prefix differs from the value of the day supplier, and both remaining and reward go through it.
 * The synchronized methods serialize each read-modify-write on one instance.
 */
package com.midator.jianchao;

import java.util.function.Supplier;

final class RewardLedger {
    static final int LIMIT = 15;
    static final int RESOURCE_SUPPLY_LIMIT = 3;
    static final String RESOURCE_SUPPLY = "daily-resource-supply";

    interface Store {
        String read(String key);
        boolean write(String key, String value);
    }

    private final Store store;
    private final Supplier<String> day;

    RewardLedger(Store store, Supplier<String> day) {
        this.store = store;
        this.day = day;
    }

    /**
     * Any type other than RESOURCE_SUPPLY gets LIMIT, including the empty string that the short
     * overloads pass.
     */
    static int limit(String rewardType) {
        return RESOURCE_SUPPLY.equals(rewardType) ? RESOURCE_SUPPLY_LIMIT : LIMIT;
    }

    /**
     * All those other types share the bare account id as their key, so they draw on one common
     * count.
     */
    private String key(String accountId, String rewardType) {
        return RESOURCE_SUPPLY.equals(rewardType) ? "resource-supply|" + accountId : accountId;
    }

    private String normalized(String key) {
        String current = store.read(key);
        String today = day.get();
        if (current != null && current.startsWith(today + "|")) return current;
        // A record from an earlier day, or no record at all, is replaced by a zeroed record for
        // today, which is written back right away.
        String fresh = today + "|0|";
        // A failed reset write throws rather than returning a count that was never stored.
        if (!store.write(key, fresh)) throw new IllegalStateException("广告次数保存失败，请重试");
        return fresh;
    }

    synchronized int remaining(String accountId) {
        return remaining(accountId, "");
    }

    synchronized int remaining(String accountId, String rewardType) {
        // A null or empty account has no allowance.
        if (accountId == null || accountId.isEmpty()) return 0;
        int limit = limit(rewardType);
        String current = normalized(key(accountId, rewardType));
        int used = count(current, limit);
        return Math.max(0, limit - used);
    }

    synchronized boolean reward(String accountId, String packageId) {
        return reward(accountId, packageId, "");
    }

    synchronized boolean reward(String accountId, String packageId, String rewardType) {
        if (packageId == null || packageId.isEmpty() || accountId == null || accountId.isEmpty()) return false;
        // Ids containing either separator are refused because they would break the split record
        // format.
        if (packageId.contains(",") || packageId.contains("|")) return false;
        String rewardKey = key(accountId, rewardType);
        String current = normalized(rewardKey);
        int limit = limit(rewardType);
        String[] parts = current.split("\\|", -1);
        int used = count(current, limit);
        String packages = parts.length > 2 ? parts[2] : "";
        // Commas are wrapped around both sides so that an id only matches a whole list entry. With
        // packages "ab,c", the id "a" is not found while "c" is.
        if (used >= limit || ("," + packages + ",").contains("," + packageId + ",")) return false;
        // For example, "D|2|a,b" plus package c is written as "D|3|a,b,c", and the store's write
        // result is returned.
        return store.write(rewardKey, parts[0] + "|" + (used + 1) + "|" + (packages.isEmpty() ? "" : packages + ",") + packageId);
    }

    private int count(String value, int limit) {
        // Clamps the middle field to the range 0 to limit. A missing or non-numeric count yields
        // limit, so a damaged record reads as used up.
        try { return Math.max(0, Math.min(limit, Integer.parseInt(value.split("\\|", -1)[1]))); }
        catch (RuntimeException ignored) { return limit; }
    }
}
