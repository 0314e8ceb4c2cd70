package com.hh.frame.dbobj2.findobj;

public enum FindObjType {
    TABLE, VIEW, M_VIEW, FUNCTION, PROCEDURE, SEQUENCE, TYPE, TRIGGER, PACKAGE, SYNONYM, RULE
}
