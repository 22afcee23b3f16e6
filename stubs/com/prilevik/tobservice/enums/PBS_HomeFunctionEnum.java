// Stand-in for the headset ToB service's PBS_HomeFunctionEnum (not served here).
package com.prilevik.tobservice.enums;

public enum PBS_HomeFunctionEnum {
    OPEN_APP
}
