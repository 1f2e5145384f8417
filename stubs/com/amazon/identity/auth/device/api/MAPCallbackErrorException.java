package com.amazon.identity.auth.device.api;

/**
 * Stand-in for the account service's failure reported to an asynchronous request (unchecked).
 */
public class MAPCallbackErrorException extends RuntimeException {
}
