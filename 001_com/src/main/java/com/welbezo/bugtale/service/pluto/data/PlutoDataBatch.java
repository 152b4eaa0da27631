/*
 * Collects PlutoData items into one batch that callers fill with addData and read back through
 * getDatas, with a capped summary for logs.
 */
package com.welbezo.bugtale.service.pluto.data;

import com.google.common.collect.Lists;
import com.welbezo.common.util.collections.CollectionUtil;

import java.util.List;

public class PlutoDataBatch {
    private final List<PlutoData> datas;

    public PlutoDataBatch() {
        datas = Lists.newArrayList();
    }

    public PlutoDataBatch(PlutoData data) {
        datas = Lists.newArrayList(data);
    }

    public PlutoDataBatch(List<PlutoData> datas) {
        // Keeps the caller's list itself, so later addData calls change that list and fail if it
        // cannot be modified.
        this.datas = datas;
    }

    public void addData(PlutoData data) {
        datas.add(data);
    }

    public void addData(List<PlutoData> datas) {
        this.datas.addAll(datas);
    }

    public boolean isEmpty() {
        return CollectionUtil.safeIsEmpty(datas);
    }

    public List<PlutoData> getDatas() {
        return datas;
    }

    private static final int MAX_LOGGED_DATA_ALLOWED = 10;
    public String toShortString() {
        StringBuilder sb = new StringBuilder();
        // Logs at most ten items; for 25 items it writes the notice, the first ten short strings
        // and total: 25.
        int limit = datas.size();
        if (limit > MAX_LOGGED_DATA_ALLOWED) {
            sb.append("Showing only first ").append(MAX_LOGGED_DATA_ALLOWED).append(" elements.");
            limit = MAX_LOGGED_DATA_ALLOWED;
        }
        for (int i = 0; i < limit; ++i) {
            sb.append(datas.get(i).toShortString()).append(" ");
        }
        sb.append("total: ").append(datas.size());
        return sb.toString();
    }
}
