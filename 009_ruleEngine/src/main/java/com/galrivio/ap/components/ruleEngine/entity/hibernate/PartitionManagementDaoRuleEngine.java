package com.galrivio.ap.components.ruleEngine.entity.hibernate;

import com.galrivio.ap.string.StringUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Partition DDL for tables split on a partition_key column. Every partition is named "P" followed
 * by its key, and the lookups below depend on that naming.
 */
@Repository
@Transactional
public class PartitionManagementDaoRuleEngine implements IPartitionManagementDaoRuleEngine {
	private static final Logger LOG = LoggerFactory.getLogger(PartitionManagementDaoRuleEngine.class);
	@PersistenceContext(unitName = "ruleEngineEntityManager")
	private EntityManager em;

	/**
	 * Create new partition on the basis of partition key, if not exists.
	 * 
	 * @param schemaName
	 * @param tableName
	 * @param partitionKey
	 */
	@Override
	public void createPartitionIfNotExists(String schemaName, String tableName, Integer partitionKey) {
		String partitionQuery = null;
		Transaction tx = null;
		Session session = null;
		try {
			// The DDL runs in a session of its own, so the one bound to the surrounding
			// transaction is neither given a second transaction nor closed here.
			session = getCurrentSession().getSessionFactory().openSession();
			if (session != null) {

				if (!isTablePartitioned(schemaName, tableName)) {
					// The first partition turns the table into LIST COLUMNS partitioning on
					// partition_key. Each partition is named P<key> and holds only that value, so
					// key 42 gives P42 VALUES IN (42).
					partitionQuery = StringUtils.formatString(
							"ALTER TABLE {0}.{1} PARTITION BY list columns (partition_key) (PARTITION P{2} VALUES IN ({2}));",
							new String[] { schemaName, tableName, partitionKey.toString() });
				} else {
					// If the partition already exists, no DDL is sent. The finally block still
					// closes the session on this early return.
					if (checkPartionExists(schemaName, tableName, partitionKey))
						return;

					partitionQuery = StringUtils.formatString(
							"ALTER TABLE {0}.{1} ADD PARTITION ( PARTITION P{2} VALUES IN ({2}));",
							new String[] { schemaName, tableName, partitionKey.toString() });
				}
				tx = session.beginTransaction();
				session.createNativeQuery(partitionQuery).executeUpdate();
				tx.commit();
				LOG.info("Partition Created for schema {}, table {}", schemaName, tableName);
			}

		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			if (LOG.isErrorEnabled())
				LOG.error("Error occurred while trying to create partitions. Table {}.{}, Partition {}", schemaName,
						tableName, partitionKey, e);

			if (LOG.isDebugEnabled())
				LOG.debug("ERROR in createPartitionIfNotExists : ", e);
		} finally {
			if (session != null)
				session.close();
		}

	}

	/**
	 * check if partition exists for the specified table corresponding to given
	 * partitionkey
	 * 
	 * @param schemaName
	 * @param tableName
	 * @param partitionKey
	 */
	@Override
	public boolean checkPartionExists(String schemaName, String tableName, Integer partitionKey) {
		try {
			Session session = getCurrentSession();
			if (session != null) {
				Query checkPartitionExistsQuery = session.createNativeQuery(
						"SELECT PARTITION_NAME FROM information_schema.partitions WHERE TABLE_SCHEMA=:schemaName AND TABLE_NAME = :tableName AND PARTITION_NAME = :partitionName ;");
				checkPartitionExistsQuery.setParameter("schemaName", schemaName);
				checkPartitionExistsQuery.setParameter("tableName", tableName);
				// This must build the same "P" + key name that createPartitionIfNotExists uses.
				checkPartitionExistsQuery.setParameter("partitionName", "P" + partitionKey.toString());

				String check = (String) checkPartitionExistsQuery.uniqueResult();
				return !org.springframework.util.StringUtils.isEmpty(check);
			} else {
				if (LOG.isWarnEnabled())
					LOG.warn("Cannot establish session for partition management. Table {}.{}, partition key {} ",
							schemaName, tableName, partitionKey);
			}

		} catch (HibernateException e) {
			if (LOG.isWarnEnabled())
				LOG.warn("Error occured while checking if partition exists. Table {}.{}, partition key {} ", schemaName,
						tableName, partitionKey);
			if (LOG.isDebugEnabled())
				LOG.debug("ERROR in checkPartionExists : ", e);
		}

		// False also means there was no session or the lookup failed. In
		// createPartitionIfNotExists that case goes on to try ADD PARTITION.
		return false;
	}

	/**
	 * Check wether a specified table is partitioned or not.
	 * 
	 * @param schemaName
	 * @param tableName
	 * @return true if the table has at least one partition
	 */
	private boolean isTablePartitioned(String schemaName, String tableName) {
		Session session = getCurrentSession();
		Long result = null;
		if (session != null) {
			Query isTablePartitionedQuery = session.createNativeQuery(
					"SELECT COUNT(1) FROM information_schema.partitions WHERE TABLE_SCHEMA=:schemaName AND TABLE_NAME = :tableName AND PARTITION_NAME IS NOT NULL;");
			isTablePartitionedQuery.setParameter("schemaName", schemaName);
			isTablePartitionedQuery.setParameter("tableName", tableName);

			// The cast expects the driver to return COUNT as BigInteger. Any other numeric type
			// throws ClassCastException.
			BigInteger dbResult = (BigInteger) isTablePartitionedQuery.uniqueResult();
			result = dbResult != null ? dbResult.longValue() : null;
		}
		// A null count, from a missing session, counts as not partitioned.
		return result != null && result > 0;

	}

	/**
	 * getCurrentSession used in partition creation and deletion
	 * 
	 * @return the Hibernate session of the entity manager
	 */
	private Session getCurrentSession() {
		return em.unwrap(Session.class);
	}

	/**
	 * For the table, drop all partitions that are "older" than or equal to the
	 * given partition Value. Partitions are ordered by the key after the "P" of their name.
	 * 
	 * @param schemaName
	 * @param tableName
	 * @param partitionValue
	 */
	@Override
	public void deletePartitionIfExists(String schemaName, String tableName, Integer partitionValue) {

		if (LOG.isDebugEnabled())
			LOG.debug("PartitionManagementDao.deletePartitionIfExists: Table {}.{}, partition key {} ", schemaName,
					tableName, partitionValue);

		String partitionQuery = null;
		StringBuilder partitionNames = null;
		Transaction tx = null;
		Session session = null;
		try {
			// The DDL runs in a session of its own, so the one bound to the surrounding
			// transaction is neither given a second transaction nor closed here.
			session = getCurrentSession().getSessionFactory().openSession();

			if (session != null && isTablePartitioned(schemaName, tableName)) {
				// determine list of partitionNames for the provided partitionValue
				Query expiredPartitionsQuery = session.createNativeQuery(
						"SELECT PARTITION_NAME FROM INFORMATION_SCHEMA.PARTITIONS WHERE TABLE_NAME=:tableName AND TABLE_SCHEMA=:schemaName AND PARTITION_NAME IS NOT NULL AND CAST(SUBSTRING(PARTITION_NAME, 2) AS SIGNED) <="
								+ " :partitionValue ;");
				expiredPartitionsQuery.setParameter("tableName", tableName);
				expiredPartitionsQuery.setParameter("schemaName", schemaName);
				expiredPartitionsQuery.setParameter("partitionValue", partitionValue);

				List expiredPartitions = expiredPartitionsQuery.getResultList();
				if (expiredPartitions != null && !expiredPartitions.isEmpty()) {
					// The builder stays null when nothing matched, and the DROP below is then
					// skipped.
					partitionNames = new StringBuilder();
					for (int i = 0; i < expiredPartitions.size(); i++) {
						if (partitionNames.length() != 0)
							partitionNames.append(", ");
						// The names are joined with ", ", so P1 and P2 give "DROP PARTITION P1,
						// P2" in a single statement.
						partitionNames.append(expiredPartitions.get(i).toString());
					}
				}
				if (LOG.isDebugEnabled())
					LOG.debug("PartitionManagementDao.deletePartitionIfExists: Expired PartitionNames {} ",
							expiredPartitions);

				if (partitionNames != null && partitionNames.length() > 0) {
					partitionQuery = StringUtils.formatString("ALTER TABLE {0}.{1} DROP PARTITION {2};",
							new String[] { schemaName, tableName, partitionNames.toString() });
					tx = session.beginTransaction();
					session.createNativeQuery(partitionQuery).executeUpdate();
					tx.commit();
				}
			}
		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			// partitionNames is still null here if the failure came before any names were
			// collected.
			if (LOG.isErrorEnabled())
				LOG.error("Error occurred while trying to drop partitions. Table {}.{}, Partition {} ", schemaName,
						tableName, partitionNames, e);
			if (LOG.isDebugEnabled())
				LOG.debug("ERROR in deletePartitionIfExists : ", e);
		} finally {
			if (session != null)
				session.close();
		}
	}

	/**
	 * This methods returns the all the Partitions that exists for a particular
	 * table. The partitions are ordered on the basis of their Creation Date
	 * 
	 * @param schemaName
	 * @param tableName
	 * @return List of Partition names
	 */
	@Override
	public List<String> getAllPartitionsForTable(String schemaName, String tableName) {
		List<String> result = new ArrayList<String>();
		try {
			Session session = getCurrentSession();
			if (session != null) {
				Query getAllPartitionsQuery = session.createNativeQuery(
						"SELECT PARTITION_NAME FROM information_schema.partitions WHERE TABLE_SCHEMA=:schemaName AND TABLE_NAME = :tableName AND PARTITION_NAME IS NOT NULL ORDER BY (CREATE_TIME) DESC");
				getAllPartitionsQuery.setParameter("schemaName", schemaName);
				getAllPartitionsQuery.setParameter("tableName", tableName);
				// An empty or null result is replaced by a new list. The method never returns
				// null, even with no session or on a HibernateException.
				result = getAllPartitionsQuery.getResultList();
				if (!CollectionUtils.isEmpty(result))
					return result;
				else
					result = new ArrayList<String>();

			} else {
				if (LOG.isWarnEnabled())
					LOG.warn("Cannot establish session for partition management for getting all the partition names. Table {}.{}", 
							 schemaName, tableName);
			}

		} catch (HibernateException e) {
			if (LOG.isWarnEnabled())
				LOG.warn("Error occured while for getting all the partition names. Table {}.{} ", 
						 schemaName, tableName);
			if (LOG.isDebugEnabled())
				LOG.debug("ERROR in checkPartionExists : ", e);
		}

		return result;
	}
}
