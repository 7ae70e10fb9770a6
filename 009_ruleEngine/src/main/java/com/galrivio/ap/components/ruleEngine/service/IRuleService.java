/*
 * Declares the rule operations: listing rule types and rules for an sid, then adding, updating,
 * validating, saving and deleting rules, by id or by system id.
 */
package com.galrivio.ap.components.ruleEngine.service;

import com.galrivio.ap.components.ruleEngine.dto.RuleDTO;
import com.galrivio.ap.components.ruleEngine.dto.RuleRequestDTO;
import com.galrivio.ap.components.ruleEngine.dto.RuleTypeDTO;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.RuleEntity;
import com.galrivio.ap.components.ruleEngine.exception.RuleAlreadyExistsException;
import com.galrivio.ap.components.ruleEngine.exception.RuleEngineParameterValidationException;
import com.galrivio.ap.components.ruleEngine.exception.RuleNotFoundException;
import com.galrivio.ap.components.ruleEngine.exception.RuleProcessorException;

import java.util.List;
import java.util.Map;

public interface IRuleService {

	public List<RuleTypeDTO> getAllRuleTypesQueries(String sid);

	/**
	 * Declares validation, processor and duplicate-rule exceptions for a new rule request.
	 */
	public void addRule(RuleRequestDTO ruleRequest)
			throws RuleEngineParameterValidationException, RuleProcessorException, RuleAlreadyExistsException;

	/**
	 * Returns rules grouped in lists under an Integer key.
	 */
	public Map<Integer, List<RuleDTO>> getRules(String sid);

	/**
	 * Returns the removed rule's entity and declares RuleNotFoundException.
	 */
	public RuleEntity deleteRule(Integer id) throws RuleNotFoundException;

	/**
	 * Declares the same exceptions as addRule, plus RuleNotFoundException.
	 */
	void updateRule(Integer id, RuleRequestDTO ruleRequest)
			throws RuleEngineParameterValidationException, RuleNotFoundException, RuleProcessorException,RuleAlreadyExistsException;

	public void validate(RuleRequestDTO ruleRequest) throws RuleEngineParameterValidationException,RuleAlreadyExistsException;

	public void saveRule(final RuleEntity ruleEntity);

	public void deleteRulesBySystemId(String systemId);

}
