/*
 * Pins the boundary behavior of TrackingLifecycle's pure helpers for fix filtering, refused
 * flushes, token shape and permission flags.
 */
package tn.sasauto.coursier.tracking;

import static org.junit.Assert.*;
import static tn.sasauto.coursier.tracking.TrackingLifecycle.*;

import org.junit.Test;

public class TrackingLifecycleTest {

    @Test
    public void fixKeptFirstOrByIntervalOrDistance() {
        assertTrue(shouldKeepFix(6000, 1000, 5000, 0, 10f));
        assertFalse(shouldKeepFix(5999, 1000, 5000, 9.9, 10f));
        assertTrue(shouldKeepFix(2000, 1000, 5000, 10, 10f));
        // A zero minimum distance does not let a 500 m jump through within 1000 ms.
        assertFalse(shouldKeepFix(2000, 1000, 5000, 500, 0f));
    }

    @Test
    public void only401CountsAndOnlyItOrForcePurges() {
        assertFalse(countsAsAuthFailure(403, false));
        assertFalse(shouldPurgeToken(403, false, 9, 3));
        assertTrue(shouldPurgeToken(200, true, 0, 3));
    }

    @Test
    public void jwtShapeIsTwoDots() {
        // Only the shape is checked: two dots with empty parts pass, and a prefix with one dot
        // fails.
        assertTrue(looksLikeJwt(".."));
        assertFalse(looksLikeJwt("x.y.z.w"));
        assertFalse(looksLikeJwt("eyJ."));
        assertFalse(looksLikeJwt(null));
    }

    @Test
    public void permissionFlagOfFirstMatchWithinShorterArray() {
        String[] perms = {"A", "FINE", "FINE"};
        assertTrue(grantedFromPackageFlags(perms, new int[] {0, 3, 0}, "FINE"));
        // The first FINE entry has flag 1, which lacks the granted bit 2, and the later entry's 2
        // is ignored.
        assertFalse(grantedFromPackageFlags(perms, new int[] {2, 1, 2}, "FINE"));
        // The first FINE entry sits at index 1, past the end of a one-flag array.
        assertFalse(grantedFromPackageFlags(perms, new int[] {2}, "FINE"));
    }
}
