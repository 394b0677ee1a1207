/*
 * Unit-tests RewardLedger without Android. The store is backed by a map whose writes can be
 * switched off, and the date comes from a field, so a test moves to the next day by assigning it.
 * The records show each one stored as day, count and a trailing part joined by '|'. Each account
 * has its own record, and the resource-supply placement has its own record per account as well.
 */
package com.midator.jianchao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RewardLedgerTest {
    private final Map<String, String> records = new HashMap<>();
    private boolean writable = true;
    private String today = "2026-12-16";
    private final RewardLedger ledger = new RewardLedger(new RewardLedger.Store() {
        public String read(String key) { return records.get(key); }
        public boolean write(String key, String value) {
            // With writes off, nothing is stored and false is returned, as a failing store would
            // do.
            if (writable) records.put(key, value);
            return writable;
        }
    }, () -> today);

    @Test
    public void fifteenAdsADayAndThreeResourceSuppliesEachInTheirOwnRecordPerAccount() {
        // ad0 to ad14 fill the 15 slots, and a 16th id is refused.
        for (int i = 0; i < 15; i++) assertTrue(ledger.reward("alice", "ad" + i, "shop"));
        assertFalse(ledger.reward("alice", "ad15", "shop"));
        assertEquals(0, ledger.remaining("alice"));

        for (int i = 0; i < 3; i++) assertTrue(ledger.reward("alice", "supply" + i, RewardLedger.RESOURCE_SUPPLY));
        assertFalse(ledger.reward("alice", "supply3", RewardLedger.RESOURCE_SUPPLY));
        assertEquals(0, ledger.remaining("alice", RewardLedger.RESOURCE_SUPPLY));

        // Counts are per account, so bob's are untouched by alice's.
        assertEquals(15, ledger.remaining("bob"));
        assertEquals(3, ledger.remaining("bob", RewardLedger.RESOURCE_SUPPLY));
    }

    @Test
    public void aNewDayResetsTheCount() {
        // Uses the two-argument reward, which draws on the 15-a-day ad quota.
        ledger.reward("alice", "ad0");
        today = "2026-12-17";
        assertEquals(15, ledger.remaining("alice"));
        // The id used yesterday is accepted again, so the ledger only remembers the current day's
        // ids.
        assertTrue("yesterday's ids no longer count", ledger.reward("alice", "ad0"));
    }

    @Test
    public void repeatedMalformedOrMissingIdsAreRefused() {
        assertTrue(ledger.reward("alice", "ad0"));
        assertFalse(ledger.reward("alice", "ad0"));
        // Ids containing ',' or '|' are refused, as are an empty id and an empty account.
        assertFalse(ledger.reward("alice", "ad,1"));
        assertFalse(ledger.reward("alice", "ad|1"));
        assertFalse(ledger.reward("alice", ""));
        assertFalse(ledger.reward("", "ad2"));
        assertEquals(0, ledger.remaining(""));
        // Only the first ad0 counted, so 15 - 1 = 14.
        assertEquals(14, ledger.remaining("alice"));
    }

    @Test
    public void anUnreadableCountReadsAsExhausted() {
        // "x" sits where the count belongs; the ledger answers 0 remaining and refuses rewards
        // rather than throwing.
        records.put("alice", today + "|x|");
        assertEquals(0, ledger.remaining("alice"));
        assertFalse(ledger.reward("alice", "ad0"));
    }

    @Test
    public void aFailedWriteIsReported() {
        writable = false;
        // With no record yet, remaining has to write one, and a refused write surfaces as
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ledger.remaining("alice"));
        records.put("alice", today + "|0|");
        // A current record with count 0 leaves quota, so reward reaches the write; the failed
        // write makes it return false rather than throw.
        assertFalse(ledger.reward("alice", "ad0"));
    }
}
