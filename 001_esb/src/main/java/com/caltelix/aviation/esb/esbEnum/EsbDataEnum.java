/*
 * Tells ordered from unordered data; ISenderImpl passes its value into each generated message.
 */
package com.caltelix.aviation.esb.esbEnum;

public enum EsbDataEnum {

    /**
     * 有序数据
     */
    SEQDATA,

    /**
     * 无序数据
     */
    NONSEQDATA;
}
