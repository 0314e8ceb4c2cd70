package com.hh.frame.dbobj2.findobj;

/**
 * An object found in the catalog: its type, schema, name and the catalog's own object id.
 */
public class FindObjModel {
    private FindObjType type;
    private String schema;
    private String name;
    private String id;

    public FindObjModel(FindObjType type, String schema, String name, String id) {
        this.type = type;
        this.schema = schema;
        this.name = name;
        this.id = id;
    }

    public FindObjType getType() {
        return type;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
