// Stand-in for the base app's profile records, written from this project's callers: a name and a config file.
package io.nekohasekai.sfa.database

class Profile(var name: String, val typed: TypedProfile) {
    var id: Long = 0
    var userOrder: Long = 0
}

class TypedProfile {
    enum class Type { Local }

    var type: Type = Type.Local
    var path: String = ""
}
