-- bundled congress e_ss21_2016: schema and sample data
-- Built by: sqlite3 target/db/e_ss21_2016 < src/main/sql/e_ss21_2016.sql (zipped as asset e_ss21_2016.zip).
-- Schema = the tables and columns the app's queries read and write. Times are TEXT "yyyy-MM-dd HH:mm:ss".
-- Local congress id 100001. infotype.other: 0 hotels, 1 venue particulars, 2 congress information, 3 Twitter hashtags.
-- personrole 1 author, 2 speaker. region.coordinates: "1;x,y,r;..." circles, "2;x1,y1,x2,y2;..." rectangles (map pixels).
-- image_bytes.image_bytes is base64 PNG; on first start the app writes it to e_ss21_2016_images/<image_name>.
PRAGMA user_version = 1;
BEGIN TRANSACTION;
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE congress (id INTEGER PRIMARY KEY, name TEXT, start_time TEXT, end_time TEXT, logo_id INTEGER, contactinfo_id INTEGER, venueinfo_id INTEGER, twitter TEXT);
CREATE TABLE conference (id INTEGER PRIMARY KEY, congress_id INTEGER, cedescription_id INTEGER);
CREATE TABLE cedescription (id INTEGER PRIMARY KEY, name TEXT, longname TEXT, description TEXT, logo_id INTEGER, start_date TEXT, end_date TEXT);
CREATE TABLE cedescription_institution (cedescription_id INTEGER, institution_id INTEGER);
CREATE TABLE agenda (conference_id INTEGER, session_id INTEGER);
CREATE TABLE tsession (id INTEGER PRIMARY KEY, name TEXT, abstract TEXT, description TEXT, start_time TEXT, end_time TEXT, place_id INTEGER);
CREATE TABLE session_person (session_id INTEGER, person_id INTEGER);
CREATE TABLE track (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE session_track (session_id INTEGER, track_id INTEGER);
CREATE TABLE event (id INTEGER PRIMARY KEY, session_id INTEGER, start_time TEXT, end_time TEXT, title TEXT, abstract TEXT, sort_index INTEGER, rating REAL);
CREATE TABLE personrole (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE event_person (event_id INTEGER, person_id INTEGER, personrole_id INTEGER);
CREATE TABLE document (event_id INTEGER, name TEXT, link TEXT);
CREATE TABLE videostream (id INTEGER PRIMARY KEY, videolink TEXT);
CREATE TABLE event_videostream (event_id INTEGER, videostream_id INTEGER);
CREATE TABLE session_videostream (session_id INTEGER, videostream_id INTEGER);
CREATE TABLE contactinfo (id INTEGER PRIMARY KEY, name TEXT, familyname TEXT, email TEXT, phone TEXT, link TEXT);
CREATE TABLE person (id INTEGER PRIMARY KEY, contactinfo_id INTEGER, photo_id INTEGER);
CREATE TABLE image_data (id INTEGER PRIMARY KEY, image_link TEXT, image_location TEXT);
CREATE TABLE image_bytes (id INTEGER PRIMARY KEY, image_bytes TEXT, image_name TEXT);
CREATE TABLE venueinfo (id INTEGER PRIMARY KEY, name TEXT, description TEXT, link TEXT);
CREATE TABLE map (id INTEGER PRIMARY KEY, image_data_id INTEGER);
CREATE TABLE region (id INTEGER PRIMARY KEY, map_id INTEGER, coordinates TEXT);
CREATE TABLE place (id INTEGER PRIMARY KEY, venueinfo_id INTEGER, region_id INTEGER, name TEXT, description TEXT);
CREATE TABLE infotype (id INTEGER PRIMARY KEY, description TEXT, other INTEGER);
CREATE TABLE information (id INTEGER PRIMARY KEY, name TEXT, description TEXT, link TEXT);
CREATE TABLE location (id INTEGER PRIMARY KEY, map_url TEXT);
CREATE TABLE info (id INTEGER PRIMARY KEY, infotype_id INTEGER, information_id INTEGER, location_id INTEGER);
CREATE TABLE congress_info (info_id INTEGER, congress_id INTEGER);
CREATE TABLE institution (id INTEGER PRIMARY KEY, name TEXT, longname TEXT, description TEXT, link TEXT, logo_id INTEGER, contactinfo_id INTEGER);
CREATE TABLE institution_info (institution_id INTEGER, info_id INTEGER);
CREATE TABLE sponsortype (id INTEGER PRIMARY KEY, description TEXT);
CREATE TABLE sponsor (institution_id INTEGER, sponsortype_id INTEGER, sortorder_id INTEGER, cedescription_id INTEGER);
CREATE TABLE exhibition (id INTEGER PRIMARY KEY, congress_id INTEGER, cedescription_id INTEGER, venueinfo_id INTEGER);
CREATE TABLE exhibition_extra (id INTEGER PRIMARY KEY, extra_json TEXT);
CREATE TABLE stand (id INTEGER PRIMARY KEY, stand_no TEXT, name TEXT, institution_id INTEGER, abstract TEXT, contactinfo_id INTEGER, region_id INTEGER, logo_id INTEGER);
CREATE TABLE exhibition_stand (exhibition_id INTEGER, stand_id INTEGER);
CREATE TABLE stand_info (stand_id INTEGER, info_id INTEGER);
CREATE TABLE stand_person (stand_id INTEGER, person_id INTEGER);
-- legacy planner tables: read once, then emptied, by the Agenda screen
CREATE TABLE planner_session (session_id INTEGER);
CREATE TABLE planner_event (event_id INTEGER);
CREATE TABLE planner_stand (stand_id INTEGER);

INSERT INTO android_metadata VALUES ('en_US');
INSERT INTO congress VALUES (100001, 'Sociolinguistics Symposium 21', '2016-06-15 09:00:00', '2016-06-18 18:00:00', 1, 1, 1, 'SS21Symposium');
INSERT INTO conference VALUES (101, 100001, 11), (102, 100001, 12);
INSERT INTO cedescription VALUES
 (11, 'Main Programme', 'SS21 Main Programme', 'Plenary lectures and paper sessions of the symposium.', 2, '2016-06-15 09:00:00', '2016-06-18 17:30:00'),
 (12, 'Workshops and Panels', 'SS21 Workshops and Panels', 'Hands-on workshops and thematic panels.', 3, '2016-06-15 15:00:00', '2016-06-17 12:00:00'),
 (21, 'Book Exhibition', 'Book Exhibition', 'Publishers and software makers present new titles and tools.', NULL, '2016-06-15 09:00:00', '2016-06-18 14:00:00'),
 (22, 'Research Project Fair', 'Research Project Fair', 'Research projects present their work in the first-floor foyer.', NULL, '2016-06-16 09:00:00', '2016-06-17 18:00:00');
INSERT INTO cedescription_institution VALUES (11, 1), (11, 2), (12, 4);
INSERT INTO agenda VALUES (101, 1001), (101, 1002), (101, 1003), (101, 1004), (101, 1005), (102, 2001), (102, 2002), (102, 2003);
INSERT INTO tsession VALUES
 (1001, 'Opening Plenary', 'Welcome addresses and the opening keynote.', 'The symposium opens with welcome addresses by the organisers, followed by the first keynote lecture.', '2016-06-15 09:00:00', '2016-06-15 10:30:00', 1),
 (1002, 'Language Variation in Urban Spaces', 'Papers on variation in cities.', 'Three papers on phonetic, lexical and visual variation in urban settings.', '2016-06-15 11:00:00', '2016-06-15 12:30:00', 2),
 (1003, 'Multilingualism and Education', 'Papers on languages at school.', 'Two papers on heritage languages and regional varieties in the classroom.', '2016-06-15 11:00:00', '2016-06-15 12:30:00', 3),
 (1004, 'Language Attitudes and Identity', 'Papers on attitudes and identity.', 'Two papers on how speakers judge accents and build identities.', '2016-06-16 09:00:00', '2016-06-16 10:30:00', 2),
 (1005, 'Closing Plenary', 'Closing keynote and farewell.', 'The closing keynote is followed by the announcement of the next symposium.', '2016-06-18 16:00:00', '2016-06-18 17:30:00', 1),
 (2001, 'Workshop: Corpus Methods in Sociolinguistics', 'Building and searching spoken corpora.', 'A practical workshop; bring a laptop.', '2016-06-16 14:00:00', '2016-06-16 17:00:00', 4),
 (2002, 'Panel: Language Policy in Europe', 'Rights, tests and policies.', 'A panel on minority language rights and language tests.', '2016-06-17 10:00:00', '2016-06-17 12:00:00', 2),
 (2003, 'Workshop: Ethics of Fieldwork', 'Consent and data protection.', 'A workshop on ethical questions in community research.', '2016-06-15 15:00:00', '2016-06-15 17:00:00', 4);
INSERT INTO session_person VALUES (1001, 5), (1001, 8), (1002, 1), (1003, 5), (1004, 8), (1005, 1), (2001, 2), (2002, 5), (2002, 8), (2003, 7);
INSERT INTO track VALUES (1, 'Variation and Change'), (2, 'Multilingualism'), (3, 'Language Policy'), (4, 'Methods');
INSERT INTO session_track VALUES (1002, 1), (1003, 2), (1004, 1), (1004, 2), (2001, 4), (2002, 3), (2003, 4);
INSERT INTO event VALUES
 (5001, 1001, '2016-06-15 09:15:00', '2016-06-15 10:15:00', 'Keynote: Voices of the City', 'How towns around the Mediterranean change the way they speak.', 1, 4.5),
 (5002, 1002, '2016-06-15 11:00:00', '2016-06-15 11:30:00', 'Vowel Shifts among Young Speakers in Three Spanish Cities', 'An acoustic study of 60 speakers aged 16 to 25.', 1, 4.0),
 (5003, 1002, '2016-06-15 11:30:00', '2016-06-15 12:00:00', 'Code-Switching in Market Conversations', 'Recordings from two weekly markets.', 2, 3.5),
 (5004, 1002, '2016-06-15 12:00:00', '2016-06-15 12:30:00', 'Street Signs and the Linguistic Landscape', 'A photographic survey of shop signs in the old town.', 3, 0),
 (5005, 1003, '2016-06-15 11:00:00', '2016-06-15 11:45:00', 'Heritage Languages in Primary Schools', 'After-school classes and what parents expect of them.', 1, 4.2),
 (5006, 1003, '2016-06-15 11:45:00', '2016-06-15 12:30:00', 'Teacher Attitudes towards Regional Varieties', 'A questionnaire study among 200 teachers.', 2, 0),
 (5007, 1004, '2016-06-16 09:00:00', '2016-06-16 09:45:00', 'Accent and Perceived Competence', 'A listening experiment with job-interview recordings.', 1, 3.8),
 (5008, 1004, '2016-06-16 09:45:00', '2016-06-16 10:30:00', 'Identity Talk in Online Communities', 'How forum members mark where they come from.', 2, 0),
 (5009, 2001, '2016-06-16 14:00:00', '2016-06-16 15:30:00', 'Hands-on: Building a Spoken Corpus', 'From recording to a searchable transcript.', 1, 0),
 (5010, 2002, '2016-06-17 10:00:00', '2016-06-17 11:00:00', 'Minority Language Rights since 2000', 'What has changed in law and in practice.', 1, 0),
 (5011, 2002, '2016-06-17 11:00:00', '2016-06-17 12:00:00', 'Language Testing for Citizenship', 'Tests, levels and exemptions compared.', 2, 0),
 (5012, 1005, '2016-06-18 16:15:00', '2016-06-18 17:15:00', 'Keynote: Sociolinguistics and the Public', 'Bringing research on language to a wider audience.', 1, 0),
 (5013, 2003, '2016-06-15 15:00:00', '2016-06-15 16:00:00', 'Informed Consent in Community Research', 'Practical consent procedures for recordings.', 1, 0);
INSERT INTO personrole VALUES (1, 'Author'), (2, 'Speaker'), (3, 'Discussant'), (4, 'Respondent');
INSERT INTO event_person VALUES
 (5001, 1, 2), (5001, 1, 1), (5002, 2, 2), (5002, 2, 1), (5002, 4, 1), (5003, 3, 2), (5003, 3, 1), (5003, 5, 3),
 (5004, 6, 2), (5004, 6, 1), (5004, 7, 1), (5005, 7, 2), (5005, 7, 1), (5005, 4, 1), (5006, 3, 2), (5006, 2, 1),
 (5007, 2, 2), (5007, 2, 1), (5008, 6, 2), (5008, 6, 1), (5008, 3, 1), (5009, 4, 2), (5009, 4, 1),
 (5010, 7, 2), (5010, 7, 1), (5010, 1, 4), (5011, 5, 2), (5011, 5, 1), (5012, 3, 2), (5012, 3, 1),
 (5013, 6, 2), (5013, 6, 1), (5013, 2, 3);
INSERT INTO document VALUES
 (5002, 'Slides (PDF)', 'https://www.example.org/ss21/papers/5002-slides.pdf'),
 (5002, 'Full paper', 'https://www.example.org/ss21/papers/5002-paper.pdf'),
 (5005, 'Handout', 'https://www.example.org/ss21/papers/5005-handout.pdf');
INSERT INTO videostream VALUES
 (1, 'https://video.example.org/ss21/opening-plenary.mp4'),
 (2, 'https://video.example.org/ss21/opening-plenary-es.mp4'),
 (3, 'https://video.example.org/ss21/closing-plenary.mp4');
INSERT INTO event_videostream VALUES (5001, 1), (5001, 2), (5012, 3);
INSERT INTO session_videostream VALUES (1001, 1), (1005, 3);
INSERT INTO contactinfo VALUES
 (1, 'Carmen', 'Navarro', 'ss21@example.org', '+34 868 000 100', 'https://www.example.org/ss21'),
 (2, 'Lucía', 'Moreno', 'grants@ilf.example.org', '+34 910 000 200', 'https://ilf.example.org'),
 (3, 'Oliver', 'Hughes', 'books@northbridge.example.org', '+44 20 0000 0300', 'https://northbridge.example.org'),
 (4, 'Sara', 'Eklund', 'sales@lexicon.example.org', NULL, 'https://lexicon.example.org'),
 (5, 'Daniel', 'Okafor', 'urbanvoices@example.org', NULL, 'https://www.example.org/urban-voices'),
 (11, 'Ana', 'García', 'ana.garcia@example.org', '+34 600 000 111<br />+34 868 000 112', 'https://www.example.org/people/garcia'),
 (12, 'Thomas', 'Becker', 'thomas.becker@example.org', '+49 30 0000 0012', NULL),
 (13, 'Mei', 'Lin', 'mei.lin@example.org', NULL, 'https://www.example.org/people/lin'),
 (14, 'Kwame', 'Mensah', 'kwame.mensah@example.org', NULL, NULL),
 (15, 'Laura', 'Rossi', 'laura.rossi@example.org', '+39 06 0000 0015', NULL),
 (16, 'Jonas', 'Lindqvist', 'jonas.lindqvist@example.org', NULL, NULL),
 (17, 'Fatima', 'Haddad', 'fatima.haddad@example.org', '+212 5 0000 0017', NULL),
 (18, 'Pablo', 'Ortega', 'pablo.ortega@example.org', '+34 600 000 118', NULL),
 (19, 'Elena', 'Ruiz', 'elena.ruiz@northbridge.example.org', '+44 20 0000 0319', NULL),
 (20, 'Martin', 'Kowalski', 'martin.kowalski@example.org', NULL, NULL);
INSERT INTO person VALUES (1, 11, 8), (2, 12, NULL), (3, 13, 9), (4, 14, NULL), (5, 15, NULL), (6, 16, NULL), (7, 17, NULL), (8, 18, NULL), (9, 19, NULL), (10, 20, NULL);
INSERT INTO image_data VALUES
 (1, NULL, 'e_ss21_2016_images/congress_logo.png'), (2, NULL, 'e_ss21_2016_images/conf_main.png'),
 (3, NULL, 'e_ss21_2016_images/conf_workshops.png'), (4, NULL, 'e_ss21_2016_images/inst_ilf.png'),
 (5, NULL, 'e_ss21_2016_images/inst_nap.png'), (6, NULL, 'e_ss21_2016_images/inst_mts.png'),
 (7, NULL, 'e_ss21_2016_images/inst_lex.png'), (8, NULL, 'e_ss21_2016_images/photo_garcia.png'),
 (9, NULL, 'e_ss21_2016_images/photo_lin.png'), (10, NULL, 'e_ss21_2016_images/stand_a1.png'),
 (11, NULL, 'e_ss21_2016_images/stand_a2.png'), (12, NULL, 'e_ss21_2016_images/stand_p1.png'),
 (20, NULL, 'e_ss21_2016_images/map_ground.png'), (21, NULL, 'e_ss21_2016_images/map_first.png');
INSERT INTO image_bytes VALUES
 (1, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mOQj+/+TwlmGDVg1IBRA4aLAQAb4QgfgDXECQAAAABJRU5ErkJggg==', 'congress_logo.png'),
 (2, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mPQ6w7/TwlmGDVg1IBRA4aLAQCbMw8f4c5B0QAAAABJRU5ErkJggg==', 'conf_main.png'),
 (3, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mPojtL+TwlmGDVg1IBRA4aLAQAkQg8fPdb6WAAAAABJRU5ErkJggg==', 'conf_workshops.png'),
 (4, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mPYpKT0nxLMMGrAqAGjBgwXAwB0J/UQ6ztTZAAAAABJRU5ErkJggg==', 'inst_ilf.png'),
 (5, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mPwZmj6TwlmGDVg1IBRA4aLAQBLu8wQ34RKLQAAAABJRU5ErkJggg==', 'inst_nap.png'),
 (6, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGklEQVR42mO4tVThPyWYYdSAUQNGDRguBgAATs+eHwLCwTUAAAAASUVORK5CYII=', 'inst_mts.png'),
 (7, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGElEQVR42mNg6O7+TxEeNWDUgFEDhosBAGznFR/7XW68AAAAAElFTkSuQmCC', 'inst_lex.png'),
 (8, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAOElEQVR42mM422rPgAX/x4Ex1BKrEadB5GhGMYRczXBDqGLAf0rwqAFUMmDg0wFVkjJVMhNZ2RkAzaVgTws+vfEAAAAASUVORK5CYII=', 'photo_garcia.png'),
 (9, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAOElEQVR42mMoaJjAgAX/x4Ex1BKrEadB5GhGMYRczXBDqGLAf0rwqAFUMmDg0wFVkjJVMhNZ2RkAjRhPT9o5Q7IAAAAASUVORK5CYII=', 'photo_lin.png'),
 (10, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mPIijr7nxLMMGrAqAGjBgwXAwC5DZAf7lNxcwAAAABJRU5ErkJggg==', 'stand_a1.png'),
 (11, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGklEQVR42mNQ2LTqPyWYYdSAUQNGDRguBgAA3Qh7H8UvYssAAAAASUVORK5CYII=', 'stand_a2.png'),
 (12, 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mM4Ltr6nxLMMGrAqAGjBgwXAwDAXmAfAnzZEgAAAABJRU5ErkJggg==', 'stand_p1.png'),
 (20, 'iVBORw0KGgoAAAANSUhEUgAAAUAAAADwCAYAAABxLb1rAAACeUlEQVR42u3UMREAAAgDsfpXWheggyNDDPzwaTsAH0UEwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEDBAIQADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQMEARAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQMAAhQAMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAwABFAAwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEMEMAAAQwQwAABDBDAAAEDFAIwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEMEAAAwQwQAADBDBAAAMEDBDAAAEMEMAAAQwQwAABDBDAAAEMEOCOBTT6tUdfvqDhAAAAAElFTkSuQmCC', 'map_ground.png'),
 (21, 'iVBORw0KGgoAAAANSUhEUgAAAUAAAADwCAYAAABxLb1rAAACe0lEQVR42u3UIREAAAgAMfq3pAEGDTk4JlbgxUdXDsBHIQJggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIGKAQgAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABggYoAiAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhggYIBCAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCBggCIABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAAAYIYIAABghggAAGCGCAgAEKARgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIYIIABAhgggAECGCCAAQIGCGCAAAYIYIAABghggAAGCGCAAAYIcMcC+DkeRqX7bB0AAAAASUVORK5CYII=', 'map_first.png');
INSERT INTO venueinfo VALUES
 (1, 'Faculty of Letters', 'The symposium takes place in the Faculty of Letters in the centre of Murcia. Plenaries are held in the Aula Magna, paper sessions and workshops in Rooms A to C.', 'https://www.example.org/ss21/venue'),
 (2, 'Exhibition area', 'The book exhibition is in the ground-floor hall, the project fair in the first-floor foyer.', NULL);
INSERT INTO map VALUES (1, 20), (2, 21);
INSERT INTO region VALUES
 (1, 1, '2;10,10,150,110'), (2, 1, '2;170,10,310,110'), (3, 2, '2;10,10,150,110'), (4, 2, '2;170,10,310,110'),
 (5, 1, '2;10,130,310,230'), (6, 2, '2;10,130,310,230'),
 (11, 1, '1;45,180,15'), (12, 1, '1;105,180,15'), (13, 1, '2;150,155,220,205'),
 (14, 2, '1;60,180,15'), (15, 2, '2;200,150,250,210;260,150,300,210');
INSERT INTO place VALUES
 (1, 1, 1, 'Aula Magna', 'Main lecture hall, ground floor, 400 seats.'),
 (2, 1, 2, 'Room A', 'Seminar room, ground floor, 80 seats.'),
 (3, 1, 3, 'Room B', 'Seminar room, first floor, 60 seats.'),
 (4, 1, 4, 'Room C', 'Workshop room, first floor, 30 seats with power outlets.'),
 (5, 2, 5, 'Exhibition Hall', 'Ground floor, next to the main entrance.'),
 (6, 2, 6, 'First-floor Foyer', 'Poster and project area above the main entrance.');
INSERT INTO infotype VALUES
 (1, 'Hotels', 0), (2, 'Getting there', 1), (3, 'Eating out', 1), (4, 'General information', 2), (5, 'Registration', 2),
 (6, 'Twitter hashtag', 3), (7, 'Details', NULL);
INSERT INTO information VALUES
 (1, 'Hotel Plaza Central', 'Three-star hotel, five minutes on foot from the venue. Symposium rate 75 EUR per night.', 'https://hotel-plaza.example.org'),
 (2, 'Residencia Los Pinos', 'Student residence with single rooms from 35 EUR per night.', 'https://residencia.example.org'),
 (10, 'From the airport', 'A shuttle bus runs to the city centre every 30 minutes.', NULL),
 (11, 'By train', 'The railway station is 2 km from the venue; buses 1 and 4 stop outside the Faculty.', NULL),
 (12, 'Lunch', 'Lunch is served in the Faculty cafeteria and is included in the fee.', NULL),
 (13, 'Symposium dinner', 'Friday 17 June, 21:00, in the old town. Tickets at the registration desk.', NULL),
 (20, 'Book launch', 'New titles in sociolinguistics are presented daily at 13:00.', NULL),
 (21, 'Symposium discount', '20 percent off all titles during the symposium.', 'https://northbridge.example.org/ss21'),
 (22, 'Project website', 'Recordings, maps and publications of the project.', 'https://www.example.org/urban-voices'),
 (30, 'About the foundation', 'The foundation supports research on the languages of the Iberian Peninsula.', NULL),
 (31, 'Travel grants', 'Ten travel grants for doctoral students were awarded for this symposium.', 'https://ilf.example.org/grants'),
 (32, 'Catalogue', 'The complete linguistics catalogue is available online.', 'https://northbridge.example.org/catalogue'),
 (40, 'Registration desk', 'Open daily from 08:00 to 18:00 in the main hall.', NULL),
 (41, 'Certificates of attendance', 'Available at the registration desk on the last day.', NULL),
 (42, 'Wireless network', 'Network SS21-Guest; the password is printed on your badge.', NULL),
 (50, 'Hashtag', 'SS21', NULL),
 (51, 'Hashtag', 'SS21Murcia', NULL);
INSERT INTO location VALUES
 (1, 'https://maps.example.org/?q=Hotel+Plaza+Central'), (2, 'https://maps.example.org/?q=Residencia+Los+Pinos'),
 (3, 'https://maps.example.org/?q=Railway+station'), (4, 'https://maps.example.org/?q=Old+town');
INSERT INTO info VALUES
 (1, 1, 1, 1), (2, 1, 2, 2), (10, 2, 10, NULL), (11, 2, 11, 3), (12, 3, 12, NULL), (13, 3, 13, 4),
 (20, 7, 20, NULL), (21, 7, 21, NULL), (22, 7, 22, NULL), (30, 7, 30, NULL), (31, 7, 31, NULL), (32, 7, 32, NULL),
 (40, 5, 40, NULL), (41, 4, 41, NULL), (42, 4, 42, NULL), (50, 6, 50, NULL), (51, 6, 51, NULL);
INSERT INTO congress_info VALUES
 (1, 100001), (2, 100001), (10, 100001), (11, 100001), (12, 100001), (13, 100001),
 (40, 100001), (41, 100001), (42, 100001), (50, 100001), (51, 100001);
INSERT INTO institution VALUES
 (1, 'Iberian Language Foundation', 'Iberian Language Foundation', 'A private foundation funding research on the languages of Spain and Portugal.', 'https://ilf.example.org', 4, 2),
 (2, 'Northbridge Academic Press', 'Northbridge Academic Press', 'Publisher of books and journals in linguistics.', 'https://northbridge.example.org', 5, 3),
 (3, 'Meridian Translation', 'Meridian Translation Services', 'Translation and interpreting for the plenary sessions.', 'https://meridian.example.org', 6, NULL),
 (4, 'Lexicon Software', 'Lexicon Software Ltd', 'Software for transcription and corpus analysis.', 'https://lexicon.example.org', 7, 4);
INSERT INTO institution_info VALUES (1, 30), (1, 31), (2, 32);
INSERT INTO sponsortype VALUES (1, 'Main sponsor'), (2, 'Sponsor'), (3, 'Media partner'), (4, 'Exhibitor');
INSERT INTO sponsor VALUES
 (1, 1, 1, 11), (4, 2, 2, 11), (3, 3, 3, 11), (2, 2, 1, 12), (3, 2, 2, 12),
 (2, 4, 1, 21), (4, 4, 2, 21), (1, 4, 1, 22), (3, 3, 2, 22);
INSERT INTO exhibition VALUES (1, 100001, 21, 2), (2, 100001, 22, 2);
INSERT INTO exhibition_extra VALUES (1, '{"vote":{"allow":"1"}}'), (2, '{"vote":{"allow":"0"}}');
INSERT INTO stand VALUES
 (1, 'A1', 'Northbridge Academic Press', 2, 'New books and journals in sociolinguistics.', 3, 11, 10),
 (2, 'A2', 'Lexicon Software', 4, 'Demonstrations of transcription tools.', 4, 12, 11),
 (3, 'A3', 'Iberian Language Foundation', 1, 'Information on grants and fellowships.', 2, 13, NULL),
 (4, 'P1', 'Urban Voices Project', NULL, 'A project recording speech in five Mediterranean cities.', 5, 14, 12),
 (5, 'P2', 'Dialect Atlas Project', 1, 'An online atlas of regional vocabulary.', NULL, 15, NULL);
INSERT INTO exhibition_stand VALUES (1, 1), (1, 2), (1, 3), (2, 4), (2, 5);
INSERT INTO stand_info VALUES (1, 20), (1, 21), (4, 22);
INSERT INTO stand_person VALUES (1, 9), (1, 10), (2, 10), (4, 3), (4, 6);
COMMIT;
