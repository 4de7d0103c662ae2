.read src/main/sql/e_ss21_2016.sql
-- version 1 of e_dd_2016: the bundled data under this congress's id, names and dates (14 weeks later)
UPDATE congress SET id = 100002, name = 'Dialectology Days 2016', twitter = 'DialDays16', start_time = datetime(start_time, '+98 days'), end_time = datetime(end_time, '+98 days');
UPDATE conference SET congress_id = 100002;
UPDATE exhibition SET congress_id = 100002;
UPDATE congress_info SET congress_id = 100002;
UPDATE cedescription SET start_date = datetime(start_date, '+98 days'), end_date = datetime(end_date, '+98 days');
UPDATE cedescription SET name = 'Dialect Talks', longname = 'Dialectology Days Talks' WHERE id = 11;
UPDATE cedescription SET name = 'Field Methods', longname = 'Dialectology Days Field Methods' WHERE id = 12;
UPDATE tsession SET start_time = datetime(start_time, '+98 days'), end_time = datetime(end_time, '+98 days');
UPDATE event SET start_time = datetime(start_time, '+98 days'), end_time = datetime(end_time, '+98 days');
UPDATE venueinfo SET name = 'Maison des Langues', description = 'The talks take place in the Maison des Langues in the centre of Lyon.' WHERE id = 1;
