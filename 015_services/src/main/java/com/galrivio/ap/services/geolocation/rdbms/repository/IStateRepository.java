/*
 * Looks up state entities by id, by country or by name, singly or in combination with the country.
 */
package com.galrivio.ap.services.geolocation.rdbms.repository;

import com.galrivio.ap.services.geolocation.rdbms.entity.StateEntity;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface IStateRepository extends IBipServicesRepository<StateEntity, Serializable>{
    
    public StateEntity findById(Long id);

    public List<StateEntity> findByCountryId(Long countryId);

    public StateEntity findByStateName(String state);

    public StateEntity findByCountryIdAndStateName(Long countryId, String state);

    /**
     * Returns a state only when the id also belongs to the given country.
     */
    public StateEntity findByCountryIdAndId(Long countryId, Long id);
}
