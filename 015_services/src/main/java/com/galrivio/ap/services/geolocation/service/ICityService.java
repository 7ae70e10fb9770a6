/*
 * Contract for city lookups by name, by state id with name, or by state id with city id. Each
 * method takes a locale used for the error message, and CityService implements it by throwing
 * EntityNotFoundException when a lookup fails.
 */
package com.galrivio.ap.services.geolocation.service;

import com.galrivio.ap.services.geolocation.rdbms.entity.CityEntity;
import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import org.springframework.security.oauth2.common.exceptions.InvalidRequestException;

public interface ICityService {

    public CityEntity getCityByName(String cityName, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException;

    public CityEntity getCityByStateIdAndName(Long id, String cityName, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException;
    
    public CityEntity getCityByStateIdAndCityId(Long stateId, Long cityId, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException;
}
