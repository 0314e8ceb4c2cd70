package com.hh.frame.common.base;

public enum JobStatus {
    PREPARE, RUNNING, DONE
}
