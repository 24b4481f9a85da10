package com.pelvofen.codebook

/**
 * No message or cause is set; having no fields, all instances compare equal.
 */
case class StateEnumNotDefinedException() extends Exception
