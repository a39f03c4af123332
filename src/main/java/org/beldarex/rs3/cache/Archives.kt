/*
 * Holds named integer constants in a companion object, one for each archive number, and the class
 * wraps a single such number in ID.
 */
package org.beldarex.rs3.cache

/**
 * ID is stored as given and is not checked against the constants.
 */
class Archives(
    val ID : Int
) {
    /**
     * These are plain vals, not const, so Java code reads them through getters on
     * Archives.Companion.
     */
    companion object {
        /**
         * The values are distinct and rise in order, but there are gaps, for example 2, 17 and 20
         * to 25 have no name.
         */
        val FLOOR_UNDERLAYS : Int = 1
        val IDENTITY_KIT : Int = 3
        val FLOOR_OVERLAYS : Int = 4
        val INVENTORIES : Int = 5
        val EMPTY_PRE_488_LOCATIONS : Int = 6
        val UNKNOWN_SERVER_SIDE_7 : Int = 7
        val EMPTY_PRE_488_ENUMS : Int = 8
        val EMPTY_PRE_488_NPCS : Int = 9
        val EMPTY_PRE_488_OBJECTS : Int = 10
        val PARAMS : Int = 11
        val SEQUENCES : Int = 12
        val EMPTY_PRE_488_SPOTANIM : Int = 13
        val EMPTY_PRE_488_VAR_BIT : Int = 14
        val VARC_STRINGS : Int = 15
        val VARP : Int = 16
        val AREAS_SERVER_SIDE_18 : Int = 18
        val VARC : Int = 19
        val STRUCTS : Int = 26
        val SKY_BOXES : Int = 29
        val LIGHT_INTENSITY : Int = 30
        val RENDER_ANIMATIONS : Int = 32
        val CURSORS : Int = 33
        val MAP_SCENES : Int = 34
        val QUESTS : Int = 35
        val WORLD_MAP_INFO : Int = 36
        val DATABASE_TABLES_SERVER_SIDE_40 : Int = 40
        val DATABASE_ROWS_SERVER_SIDE_41 : Int = 41
        val UNKNOWN_SERVER_SIDE_42 : Int = 42
        val HIT_SPLATS : Int = 46
        val VAR_CLAN_PRE_745 : Int = 47
        val ITEM_CODES_SERVER_SIDE_48 : Int = 48
        val CATEGORIES_SERVER_SIDE_49 : Int = 49
        val VAR_CLAN_SETTINGS_PRE_745 : Int = 54
        val VAR_PLAYER : Int = 60
        val VAR_NPC : Int = 61
        val VAR_CLIENT : Int = 62
        val VAR_WORLD_SERVER_SIDE_63 : Int = 63
        val VAR_REGION_SERVER_SIDE_64 : Int = 64
        val VAR_OBJECT_SERVER_SIDE_65 : Int = 65
        val VAR_CLAN : Int = 66
        val VAR_CLAN_SETTING : Int = 67
        val UNKNOWN_VAR_SERVER_SIDE_68 : Int = 68
        val VAR_BIT : Int = 69
        val GAME_LOG_EVENT_SERVER_SIDE_70 : Int = 70
        val HIT_BARS : Int = 72
        val UNKNOWN_SERVER_SIDE_73 : Int = 73
        val UNKNOWN_VAR_SERVER_SIDE_75 : Int = 75
        val UNKNOWN_VAR_SERVER_SIDE_76 : Int = 76
        val ANIM_FLOW_CONTROL : Int = 77
        /**
         * 80 is the highest named value.
         */
        val VAR_GROUP : Int = 80
    }
}
