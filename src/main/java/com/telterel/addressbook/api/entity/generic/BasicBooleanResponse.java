package com.telterel.addressbook.api.entity.generic;

/**
 * A yes/no reply, such as a feature flag.
 */
public class BasicBooleanResponse {
}
