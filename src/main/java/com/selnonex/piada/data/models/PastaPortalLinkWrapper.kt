/*
 * Groups a list of PastaPortalLink entries under a single links field.
 */
package com.selnonex.piada.data.models

data class PastaPortalLinkWrapper(
        val links: List<PastaPortalLink>
)
