/*
 * Holds the result of parsing a configuration: header values, parameters keyed in a map, named
 * lists of settings, and a tree of ConfigNode objects under root. The nested classes carry only
 * package-private fields and no logic, so whatever fills them in must live in this package.
 */
package com.zebra.ses.nfcwriter;

import java.util.HashMap;

/**
 * Plain data holders for a parsed configuration. lists maps a list name to its settings,
 * keyed by setting text.
 */
public class ConfigModel {

    public static class Parameter {
        int code;
        String name;
        String method;
        int codeSize;
        int dataSize;
    }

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
        String code;
        String text;
    }

    public String name = "";
    public String dsdVersion = "";
    public int version = 0;
    public int crc = 0;

    public HashMap<String, Parameter> parameters = new HashMap<String, ConfigModel.Parameter>();
    public HashMap<String, HashMap<String, Setting>> lists = new HashMap<String, HashMap<String, Setting>>();

    /**
     * Stays null until a tree is attached, so readers must check it before walking children.
     */
    public ConfigNode root = null;
}
