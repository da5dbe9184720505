// Stand-in for AQuery's AjaxCallback in place of the served AQuery 0.25.9's, which lacks
// redirect(boolean). That version's HTTP client always follows redirects, which is what
// redirect(true) asks for.
package com.androidquery.callback;

public class AjaxCallback<T> extends AbstractAjaxCallback<T, AjaxCallback<T>> {

    public AjaxCallback<T> redirect(boolean redirect) {
        return this;
    }
}
