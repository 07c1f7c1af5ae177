/*
 * Empty common base class that the request and response base classes both extend.
 */
package com.jalnenix.shanzhen.service.business.model;

public class SZObject {
}
