/*
 * Answers Hadoop's group lookup from a fixed table: ops is in supergroup, carol is in staff, and
 * every other user gets an empty list. The cache refresh and cache add calls do nothing, so
 * nothing is ever cached or added.
 */
package com.emc.hadoop.fs.vipr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.security.GroupMappingServiceProvider;

/** Test helper: the group mapping named by hadoop.security.group.mapping, from a fixed table. */
public class StaticGroups implements GroupMappingServiceProvider {

    @Override
    public List<String> getGroups(String user) {
        if (user.equals("ops")) {
            return Arrays.asList("supergroup");
        }
        if (user.equals("carol")) {
            return Arrays.asList("staff");
        }
        // An unknown user gets a new empty list rather than null, so callers can iterate the
        // result without a null check.
        return new ArrayList<String>();
    }

    @Override
    public void cacheGroupsRefresh() {
    }

    @Override
    public void cacheGroupsAdd(List<String> groups) {
    }
}
