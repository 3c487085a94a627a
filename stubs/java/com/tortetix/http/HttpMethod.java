// Stand-in for the maker's HTTP library: the request methods it supports.
package com.tortetix.http;

public enum HttpMethod {
    GET, POST
}
