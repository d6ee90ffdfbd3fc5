// Stand-in for the base app's Alert, written from this project's callers: the failures VPNService reports.
package io.nekohasekai.sfa.constant

/**
 * The real Alert enum also has permission-request kinds.
 */
enum class Alert { EmptyConfiguration, CreateService, StartService }
