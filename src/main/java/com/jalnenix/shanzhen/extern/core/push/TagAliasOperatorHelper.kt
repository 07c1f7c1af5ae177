/*
 * Declares a class with no members that only its own code can construct.
 */
package com.jalnenix.shanzhen.extern.core.push

class TagAliasOperatorHelper private constructor()
