package com.prirono.bio2.greenhouse;

/**
 * One entry of a player's play list. media_type 1 is audio, 2 a video url, 3 a YouTube id and 4 a
 * picture; play_length is in seconds, 0 meaning play to the end.
 */
public class Media_item {
    public String play_url;
    public int media_type;
    public int volume_level;
    public int play_length;
    public boolean repeat;
    public boolean error;
}
