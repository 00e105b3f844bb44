package com.zebra.ses.nfcwriter;

import java.util.HashMap;

/**
 * Plain data holders for a parsed configuration. sections maps a section name to its settings,
 * keyed by setting name.
 */
public class ConfigModel {

    public static class Parameter {
        int id;
        String name;
        String value;
        int offset;
        int length;
    }

    /**
     * Tree node; the root has a null parent. Children and attributes are keyed by name, so a
     * duplicate name replaces the earlier entry.
     */
    public static class ConfigNode {
        String name = "";
        HashMap<String, Attribute> attributes = new HashMap<>();
        HashMap<String, ConfigNode> children = new HashMap<>();
        ConfigNode parent = null;
    }

    public static class Attribute {
        String name;
        String value;
        String encoderef;
    }

    public static class Setting {
        String name;
        String value;
    }

    public String name = "";
    public String type = "";
    public int version = 0;
    public int crc = 0;

    public HashMap<String, Parameter> parameters = new HashMap<String, ConfigModel.Parameter>();
    public HashMap<String, HashMap<String, Setting>> sections = new HashMap<String, HashMap<String, Setting>>();

    public ConfigNode root = null;
}
