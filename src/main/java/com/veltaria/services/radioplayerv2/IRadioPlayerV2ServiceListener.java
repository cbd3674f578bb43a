/*
 * Receives each RadioPlayerV2Service event with its Bundle of parameters.
 */
package com.veltaria.services.radioplayerv2;

import android.os.Bundle;

public interface IRadioPlayerV2ServiceListener {
    void onRadioPlayerV2ServiceEvent(RadioPlayerV2Service.EventType type, Bundle params);
}
