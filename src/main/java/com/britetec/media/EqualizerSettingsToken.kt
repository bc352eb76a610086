/*
 * Gives Gson a TypeToken that carries EqualizerSettings, so stored JSON can be parsed into it.
 */
package com.britetec.media

import com.google.gson.reflect.TypeToken
import com.bravodor.media.library.EqualizerSettings

class EqualizerSettingsToken : TypeToken<EqualizerSettings>()
