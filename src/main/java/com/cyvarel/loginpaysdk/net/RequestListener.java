package com.cyvarel.loginpaysdk.net;

import com.cyvarel.loginpaysdk.exception.PicoException;

public interface RequestListener {
    void onComplete(String response);

    void onException(PicoException exception);
}
