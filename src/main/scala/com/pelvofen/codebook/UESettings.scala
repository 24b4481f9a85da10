/*
 * Unreal Engine and Blueprint on/off flags, read from generator options.
 */
package com.pelvofen.codebook

case class UESettings(useUnrealEngine: Boolean,
                      useBlueprint: Boolean)
