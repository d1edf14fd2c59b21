package lk.cambridgecouncil.marketer.data

/**
 * A centre that can be picked as a prospect, with its public contact details.
 */
data class PcProspect(
    val centreName: String,
    val localName: String? = null,
    val town: String? = null,
    val address: String? = null,
    val publicPhone: String? = null,
    val publicEmail: String? = null,
)
