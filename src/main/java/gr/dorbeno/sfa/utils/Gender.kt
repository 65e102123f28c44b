/*
 * Three-value gender enum with a neutral option alongside male and female.
 */
package gr.dorbeno.sfa.utils

enum class Gender { Neutral, Male, Female }
