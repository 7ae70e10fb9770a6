/*
 * Contract for state lookups by name, by country id with state name, or by country id with state
 * id, each taking a locale for the error message. StateService implements it, and each method
 * there decides on its own whether a failed lookup returns null or throws EntityNotFoundException.
 */
package com.galrivio.ap.services.geolocation.service;

import com.galrivio.ap.services.geolocation.rdbms.entity.StateEntity;
import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import org.springframework.security.oauth2.common.exceptions.InvalidRequestException;

/**
 *
 * @description State service interface
 * @package com.galrivio.ap.services.geolocation.service
 *
 **/
public interface IStateService {

    public StateEntity getStateByName(String stateName, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException;

    public StateEntity getStateByCountryIdAndName(Long id, String name, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException;
    
    public StateEntity getStateByCountryIdAndStateId(Long countryId, Long stateId, String locale) throws InvalidRequestException, ApI18nL10NInvalidDataException;
}
