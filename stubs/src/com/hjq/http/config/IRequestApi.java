// Stand-in for EasyHttp (not served): a request's path; its fields are the request's parameters.
package com.hjq.http.config;

public interface IRequestApi {
    String getApi();
}
