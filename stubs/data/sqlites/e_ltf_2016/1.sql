.read src/main/sql/e_ss21_2016.sql
-- version 1 of e_ltf_2016: the bundled data under this congress's id, names and dates (21 weeks later)
UPDATE congress SET id = 100003, name = 'Language Technology Forum 2016', twitter = 'LTForum16', start_time = datetime(start_time, '+147 days'), end_time = datetime(end_time, '+147 days');
UPDATE conference SET congress_id = 100003;
UPDATE exhibition SET congress_id = 100003;
UPDATE congress_info SET congress_id = 100003;
UPDATE cedescription SET start_date = datetime(start_date, '+147 days'), end_date = datetime(end_date, '+147 days');
UPDATE cedescription SET name = 'Forum Talks', longname = 'Language Technology Forum Talks' WHERE id = 11;
UPDATE cedescription SET name = 'Tool Labs', longname = 'Language Technology Forum Tool Labs' WHERE id = 12;
UPDATE tsession SET start_time = datetime(start_time, '+147 days'), end_time = datetime(end_time, '+147 days');
UPDATE event SET start_time = datetime(start_time, '+147 days'), end_time = datetime(end_time, '+147 days');
UPDATE venueinfo SET name = 'Delta Centre', description = 'The forum takes place in the Delta Centre by the river in Tartu.' WHERE id = 1;
