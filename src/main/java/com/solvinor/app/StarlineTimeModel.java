/*
 * Holds one starline slot: its game id, slot time, result text and whether play is open.
 */
package com.solvinor.app;

public class StarlineTimeModel {
    public int id;        // game_id
    public String time;
    public String result;
    public boolean isRunning;

    public StarlineTimeModel(int id, String time, String result, boolean isRunning) {
        this.id        = id;
        this.time      = time;
        this.result    = result;
        this.isRunning = isRunning;
    }
}
