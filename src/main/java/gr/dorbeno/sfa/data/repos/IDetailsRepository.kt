/*
 * Declares an interface with no members, so implementers owe no methods.
 */
package gr.dorbeno.sfa.data.repos

interface IDetailsRepository
