/*
 * Declares BatchCommandParser as a class with no body, members or constructor parameters.
 */
package gr.dorbeno.sfa.commands.parsers.batch

class BatchCommandParser
