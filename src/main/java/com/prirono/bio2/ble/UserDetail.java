package com.prirono.bio2.ble;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * A nearby user as the server's Get_General_Details describes it, plus the estimated distance of
 * the peer's advertisement.
 */
public class UserDetail {
    public int usr_num;
    public String customer_name;
    public String customer_picture;
    public String customer_gender;
    public int customer_age;
    public int customer_ranking;
    public int distance;
    public Bitmap imagedata;

    public UserDetail(int usr_num) {
        this.usr_num = usr_num;
    }

    public void printDetail() {
        Log.d("GreenHouse", "User " + usr_num + ": " + customer_name + " " + customer_gender
                + " age " + customer_age + " ranking " + customer_ranking + " picture " + customer_picture);
    }
}
