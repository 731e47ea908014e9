/*
 * Names the ESB message kinds, each with a Chinese display name and an index equal to its
 * declaration position; ISenderImpl tags business messages with ordinal(), which here matches
 * index.
 */
package com.caltelix.aviation.esb.esbEnum;

public enum EsbMessageEnum {
    /**
     * 业务消息
     */
    BUSSINESS("业务消息",0),

    /**
     * 心跳消息
     */
    HEART("心跳消息",1),

    /**
     * 心跳应答消息
     */
    HEARTRESPONSE("心跳应答消息",2),

    /**
     * 系统消息
     */
    SYSTEM("系统消息",3),

    /**
     * 停发主题消息
     */
    STOPSEND("主题权限消息",4),

    /**
     * 补数据消息
     */
    SYNDATA("补数据消息",5),

    /**
     * IIB节点断开
     */
    IIBSTATUS("IIB消息",6),

    /**
     * 命令消息
     */
    SERVER("命令消息",7),

    /**
     * 服务消息
     */
    SERVICE("服务消息",8);

    private String name;

    private int index;

    EsbMessageEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public String toString(){
        // Returns the display name, so toString() and name() differ.
        return this.name;
    }
}
