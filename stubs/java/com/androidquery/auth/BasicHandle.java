// Stand-in for AQuery's BasicHandle, which the served AQuery 0.25.9 lacks: it sends HTTP basic-auth
// credentials with each request it is given to.
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpRequest;

public class BasicHandle extends AccountHandle {
    private final String _authorization;

    public BasicHandle(String userName, String password) {
        _authorization = "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // The credentials are at hand, so there is nothing to fetch first.
    @Override
    public boolean authenticated() {
        return true;
    }

    @Override
    protected void auth() {
    }

    // Refused credentials stay refused: there is no token to renew.
    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return false;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return false;
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
        request.addHeader("Authorization", _authorization);
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
        conn.setRequestProperty("Authorization", _authorization);
    }
}
