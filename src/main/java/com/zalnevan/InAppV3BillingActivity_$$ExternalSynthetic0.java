/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalnevan;

public class InAppV3BillingActivity_$$ExternalSynthetic0 {}
