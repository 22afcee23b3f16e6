// Stand-in for the headset ToB service's PBS_SwitchEnum (not served here).
package com.prilevik.tobservice.enums;

public enum PBS_SwitchEnum {
    ON
}
