/*
 * Holds one DiagSection so it can be posted on EventBus when a VW data stream refreshes.
 */
package com.ralbevex.diag.entity;

// 数据流刷新的EventBus实体类
public class DataStreamEvent {
    private DiagSection data;

    public DataStreamEvent(DiagSection data){
        this.data = data;
    }

    public DiagSection getData(){
        return data;
    }

}
