/*
 * Holds a nullable list of UserProgram, so callers must handle both null and empty lists.
 */
package com.selnonex.piada.data.models

data class ProgramWrapper(
        val programs: List<UserProgram>?
)
