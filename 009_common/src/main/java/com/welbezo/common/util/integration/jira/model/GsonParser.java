/*
 * Builds one Gson instance whose Multimap values go through MultimapAdapter, and hands it out from
 * the static getInstance method.
 */
package com.welbezo.common.util.integration.jira.model;

import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonParser {
  private static GsonParser instance = new GsonParser();

  private GsonParser() {
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(Multimap.class, new MultimapAdapter<>());
    gson = builder.create();
  }

  /**
   * The constructor sets this during class initialization, and the declaration has no initializer,
   * so the value is not overwritten.
   */
  private static Gson gson;

  private Gson get() {
    return gson;
  }

  public static Gson getInstance() {
    return instance.get();
  }
}
