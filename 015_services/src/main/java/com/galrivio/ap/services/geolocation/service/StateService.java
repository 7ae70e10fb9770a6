/*
 * Resolves a single state entity through the state repository: by name, by country id plus name,
 * or by country id plus state id. Failures are reported by fetching the ENTITY_NOT_EXIST message
 * for the given locale and for the category in the msg.category.name environment property. That
 * message is then thrown in an EntityNotFoundException.
 */
package com.galrivio.ap.services.geolocation.service;

import com.galrivio.ap.services.geolocation.rdbms.entity.StateEntity;
import com.galrivio.ap.services.geolocation.rdbms.repository.IStateRepository;
import com.galrivio.ap.services.settings.service.IAppSettingService;
import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.common.exceptions.InvalidRequestException;
import org.springframework.stereotype.Service;

/**
 *
 * @description State service management
 * @package com.galrivio.ap.services.geolocation.service
 *
 */
@Service
public class StateService implements IStateService{

    @Autowired
    IStateRepository stateRepository;
    @Autowired
    private IAppSettingService appSettingService;
    @Autowired
    private Environment env;
    
    @Override
    public StateEntity getStateByName(String stateName, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException {
        StateEntity state = null;
        // Emptiness is checked before trimming, so an all-space name passes and is queried as an
        // empty string. The repository result is returned as is, with no null check, so an
        // unmatched name does not throw.
        if (stateName != null && !stateName.isEmpty()) {
            state = stateRepository.findByStateName(stateName.trim());
            return state;
        }
        
        // Reached only for a null or empty name, not for a name with no match.
        String message = appSettingService.getLocaleMessage(locale, env.getProperty("msg.category.name"),null, "ENTITY_NOT_EXIST");
        throw new EntityNotFoundException(message);
    }

    @Override
    public StateEntity getStateByCountryIdAndName(Long id, String name, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException {
        StateEntity stateEntity = null;
        // The name is not trimmed here, either for the emptiness check or for the query. A null id
        // or an empty name falls through to the exception below.
        if (id != null && name != null && !name.isEmpty()) {
            stateEntity = stateRepository.findByCountryIdAndStateName(id, name);
        }
        
        if(stateEntity == null){
            String message = appSettingService.getLocaleMessage(locale, env.getProperty("msg.category.name"),null, "ENTITY_NOT_EXIST");
            throw new EntityNotFoundException(message);
        }
        
        return stateEntity;
    }
    
    @Override
    public StateEntity getStateByCountryIdAndStateId(Long countryId, Long stateId,  String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException {
        
        StateEntity stateEntity = null;
        
        // A missing row throws only when both ids are given. If either id is null, the query is
        // skipped and the method returns null without an exception.
        if (countryId != null && stateId != null) {
           stateEntity = stateRepository.findByCountryIdAndId(countryId, stateId);
           if(stateEntity == null){
               String message = appSettingService.getLocaleMessage(locale, env.getProperty("msg.category.name"),null, "ENTITY_NOT_EXIST");
               throw new EntityNotFoundException(message);
           }
        
          return stateEntity;
           
        }
        
        return stateEntity;
        
    }
    
    
    
}
