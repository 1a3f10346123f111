/*
 * Lists the two HTTP request methods the code distinguishes.
 */
package app.core;

public enum  HttpMethod {
  GET,
  POST
}
