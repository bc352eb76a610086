package com.bravodor.ui.equalizer

import com.google.gson.reflect.TypeToken
import com.bravodor.media.library.EqualizerSettings

/*=====================================================================================================*/
internal class SettingsTypeToken : TypeToken<EqualizerSettings>()
/*=======================================================================================================*/
