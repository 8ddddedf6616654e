/*
 * Abstract Room database whose records() returns a Records object, implemented by a subclass.
 */
package ir.ellaro.car

import androidx.room.RoomDatabase

abstract class CarDatabase : RoomDatabase() {
    abstract fun records(): Records
}
