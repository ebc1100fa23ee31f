/*
 * Describes one cached MQTT publish as a plain bean with getters and setters: topic, payload, QoS
 * and retained flag, plus an id and the time it was cached.
 */
package com.pellera.lmt.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An MQTT message that could not be published, kept in table RePublishMsg until it is sent again.
 * The DAO and database implementations are hand-written, so the annotations only document the
 * schema.
 */
@Entity
public class RePublishMsg {
    /** 0 until inserted; the database then assigns it. */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /** When the message was cached, "yyyy-MM-dd HH:mm:ss.SSS". */
    private String time;
    /**
     * topic, payload, qos and retained are the arguments of the publish to repeat; qos follows
     * MQTT's levels 0, 1 and 2.
     */
    private String topic;
    /**
     * The setter and getter pass the array reference through without copying, so later changes to
     * the caller's array show up here.
     */
    private byte[] payload;
    private int qos;
    private boolean retained;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }
}
