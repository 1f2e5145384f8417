package com.amazon.diode.model.config;

/**
 * The configuration of the diode.
 */
public interface IConfig {}
