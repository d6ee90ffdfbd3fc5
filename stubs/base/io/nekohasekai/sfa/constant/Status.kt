// Stand-in for the base app's Status, written from this project's callers: the VPN service's states.
package io.nekohasekai.sfa.constant

enum class Status { Stopped, Starting, Started, Stopping }
