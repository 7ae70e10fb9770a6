/*
 * Looks up city entities by id, by state, by country or by name, singly or in combination with the
 * state.
 */
package com.galrivio.ap.services.geolocation.rdbms.repository;

import com.galrivio.ap.services.geolocation.rdbms.entity.CityEntity;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface ICityRepository extends IBipServicesRepository<CityEntity, Serializable> {

    public CityEntity findById(Long id);

    public List<CityEntity> findByStateId(Long stateId);

    public List<CityEntity> findByCountryId(Long countryId);

    /**
     * City names can repeat across states, so a single-result lookup by name alone may be
     * ambiguous.
     */
    public CityEntity findByCityName(String cityName);

    /**
     * Scopes the name to a state, so the same name in different states can be told apart.
     */
    public CityEntity findByStateIdAndCityName(Long stateId, String cityName);

    public CityEntity findByStateIdAndId(Long stateId, Long id);
}
