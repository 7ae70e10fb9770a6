/*
 * Looks up a single city entity through the city repository: by name alone, by state id plus name,
 * or by state id plus city id. Each lookup checks its inputs first. When input is unusable, or
 * when one of the two state-scoped lookups finds nothing, it fetches a localized message from the
 * app setting service and throws EntityNotFoundException with it. The message category comes from
 * the msg.category.name environment property.
 */
package com.galrivio.ap.services.geolocation.service;

import com.galrivio.ap.services.geolocation.rdbms.entity.CityEntity;
import com.galrivio.ap.services.geolocation.rdbms.repository.ICityRepository;
import com.galrivio.ap.services.settings.service.IAppSettingService;
import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.common.exceptions.InvalidRequestException;
import org.springframework.stereotype.Service;

/**
 *
 * @description Get city information
 * @package com.galrivio.ap.services.geolocation.service
 *
 */

@Service
public class CityService implements ICityService{

    @Autowired
    private ICityRepository cityRepository;
    
    @Autowired
    private IAppSettingService appSettingService;
    
    @Autowired
    private Environment env;
    
    @Override
    public CityEntity getCityByName(String cityName, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException {
        CityEntity city = null;
        // The null-or-empty test runs before trimming, so a name of only spaces passes and is
        // searched as an empty string.
        if (cityName != null && !cityName.isEmpty()) {
            city = cityRepository.findByCityName(cityName.trim());
            // The result is returned without a null check, so a name with no match comes back as
            // whatever the repository returns instead of throwing.
            return city;
        }
        // Reached only for a null or empty name, and uses the key Empty city name rather than
        // ENTITY_NOT_EXIST.
        String message = appSettingService.getLocaleMessage(locale, env.getProperty("msg.category.name"),null, "Empty city name");
        throw new EntityNotFoundException(message);

    }

    @Override
    public CityEntity getCityByStateIdAndName(Long id, String cityName, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException {
        CityEntity city = null;
        // Blankness is tested on the trimmed name, but the repository receives the name as passed.
        // A null id or a blank name skips the query and falls through to the exception below.
        if (id != null && cityName != null&&!cityName.trim().isEmpty()) {
             city = cityRepository.findByStateIdAndCityName(id,cityName);
        }
        if(city == null){
            String message = appSettingService.getLocaleMessage(locale, env.getProperty("msg.category.name"),null, "ENTITY_NOT_EXIST");
            throw new EntityNotFoundException(message);
        }
        return city;
    }

    @Override
    public CityEntity getCityByStateIdAndCityId(Long stateId, Long cityId,  String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException {
        CityEntity city = null;
        // If either id is null, city stays null, so missing input and a missing row end in the
        // same EntityNotFoundException.
        if (stateId != null && cityId != null) {
            city = cityRepository.findByStateIdAndId(stateId,cityId);
        }
        
        if(city == null){
            String message = appSettingService.getLocaleMessage(locale, env.getProperty("msg.category.name"),null, "ENTITY_NOT_EXIST");
            throw new EntityNotFoundException(message);
        }
        
        return city;
    }
    
}
