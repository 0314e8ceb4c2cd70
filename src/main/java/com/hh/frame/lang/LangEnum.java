package com.hh.frame.lang;

public enum LangEnum {
    EN, ZH
}
