/*
 * Display pair of a speed value and its unit, defaulting to "--" kb/s.
 */
package app.model

class Speed(val speed: String = "--", val unit: String = "kb/s")
